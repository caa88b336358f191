#!/usr/bin/env bash
# Starts the app in Robolectric (its host here): MyApplication and MainActivity are created and resumed,
# the media browser connects to MusicService; prints the texts on the screen and writes a PNG of it.
# Optional: MUSIC_DIR=folder of audio/image files for the media-store stand-in (default: test music).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test -Dtest=start.StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  ${MUSIC_DIR:+-Dmusic.dir=$MUSIC_DIR}
grep -v '^WARN\|^\s*at \|^$' target/surefire-reports/start.StartApp-output.txt | sed -n '/^Screen texts:/,$p'
