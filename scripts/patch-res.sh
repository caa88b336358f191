#!/usr/bin/env bash
# Rewrite AAR resources (built for aapt2 / newer framework) so Debian's aapt 10 + API-29 framework-res accept them.
set -euo pipefail
DIR=$1
# aapt2-only short form <id name="x"/> -> <item type="id" name="x"/>
grep -rl --include='*.xml' '<id ' "$DIR" | xargs -r sed -i -E 's#<id ([^>]*)/>#<item type="id" \1/>#g'
# a framework attribute may not be given a format again inside a declare-styleable
grep -rl --include='*.xml' 'format="[^"]*" name="android:' "$DIR" | xargs -r sed -i -E 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
# aapt2's <macro> values are substituted where @macro/NAME is used, then dropped
python3 - "$DIR" <<'PY'
import os, re, sys
macros = {}
files = [os.path.join(r, f) for r, _, fs in os.walk(sys.argv[1]) for f in fs if f.endswith('.xml')]
for p in files:
    t = open(p, encoding='utf-8').read()
    if '<macro' in t:
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', t))
        open(p, 'w', encoding='utf-8').write(re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', t))
for p in files:
    t = open(p, encoding='utf-8').read()
    if '@macro/' in t:
        open(p, 'w', encoding='utf-8').write(re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t))
PY
# API 30+ qualified folders name framework resources that Debian's API-29 framework-res lacks: the defaults stand
find "$DIR" -mindepth 2 -maxdepth 2 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
# aapt2 accepts an @id/ that a later view declares; aapt wants @+id/
find "$DIR" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
# a percentage dimen is a fraction to aapt
find "$DIR" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<dimen name="([^"]+)">([0-9.]+)%</dimen>#<item name="\1" type="dimen" format="fraction">\2%</item>#g' {} +
