/*
 * Holds four cached function values that show the ok, cancel, dialog_remove_title and
 * dialog_remove_message strings, each built by passing l0.c_2.c a distinct integer key, false and
 * a singleton content object. The get-prefixed properties return the same stored values. On the
 * drawing path, every content resolves its resource with d_2.b and passes it to q2_2.c with 0L as
 * the fourth argument and 65534 last. On the other path it calls only e() on the composer.
 */
package app.addtoplaylist

import a0.q2_2
import com.mellaren.musicplayer.R
import e0.i_2
import j1.d_2
import kotlin.jvm.internal.Lambda
import u.o0_2

// Composable lambda singletons. Each content function skips its body when the
// changed flags report no new input and the composer allows skipping.
object TextButtonLambdas {
   /**
    * Each field is built once on first access to the object. removeDialogTitle and
    * removeDialogMessage are two-argument functions, while the button fields take three arguments.
    */
   val textOkButton: Function3<o0_2,i_2,Int,Unit> = l0.c_2.c(-985533940,false,TextOkButtonContent.INSTANCE) as Function3<o0_2,i_2,Int,Unit>
   val textCancelButton: Function3<o0_2,i_2,Int,Unit> = l0.c_2.c(-985533763,false,TextCancelButtonContent.INSTANCE) as Function3<o0_2,i_2,Int,Unit>
   val removeDialogTitle: Function2<i_2,Int,Unit> = l0.c_2.c(-985534239,false,RemoveDialogTitleContent.INSTANCE) as Function2<i_2,Int,Unit>
   val removeDialogMessage: Function2<i_2,Int,Unit> = l0.c_2.c(-985533610,false,RemoveDialogMessageContent.INSTANCE) as Function2<i_2,Int,Unit>

  val getTextOkButton: Function3<o0_2,i_2,Int,Unit>
     get() = textOkButton

  val getTextCancelButton: Function3<o0_2,i_2,Int,Unit>
     get() = textCancelButton

  val getRemoveDialogTitle: Function2<i_2,Int,Unit>
     get() = removeDialogTitle

  val getRemoveDialogMessage: Function2<i_2,Int,Unit>
     get() = removeDialogMessage


  /**
   * Text buttons pass 0L as the fourth argument, unlike the outlined ones that pass
   * getMediumTextSize.
   */
  internal class TextOkButtonContent : Lambda<Unit>(3), Function3<Any?,Any?,Any?,Unit> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
      // Casting p2 to i_2? lets a null composer through, and it fails only if the flags reach the
      // !! check.
      content(p1 as o0_2, p2 as i_2?, (p3 as Number).toInt())
    }

    fun content(scope: o0_2, composer: i_2?, changed: Int) {
      // changed = 81 gives 81, not 16, so the label is drawn; changed = 16 or 20 gives 16, so A()
      // decides.
      if ((changed and 81) != 16 || !composer!!.A()) {
        // The final 65534 goes with the 0L fourth argument here, as it does in every 0L call in
        // these files.
        q2_2.c(d_2.b(R.string.ok, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, null, null, composer, 0, 64, 65534)
      } else {
        composer.e()
      }
    }

    companion object {
      val INSTANCE: TextOkButtonContent = TextOkButtonContent()
    }
  }

  internal class TextCancelButtonContent : Lambda<Unit>(3), Function3<Any?,Any?,Any?,Unit> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
      content(p1 as o0_2, p2 as i_2?, (p3 as Number).toInt())
    }

    fun content(scope: o0_2, composer: i_2?, changed: Int) {
      if ((changed and 81) != 16 || !composer!!.A()) {
        q2_2.c(d_2.b(R.string.cancel, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, null, null, composer, 0, 64, 65534)
      } else {
        composer.e()
      }
    }

    companion object {
      val INSTANCE: TextCancelButtonContent = TextCancelButtonContent()
    }
  }

  internal class RemoveDialogTitleContent : Lambda<Unit>(2), Function2<Any?,Any?,Unit> {
    override fun invoke(p1: Any?, p2: Any?) {
      content(p1 as i_2?, (p2 as Number).toInt())
    }

    fun content(composer: i_2?, changed: Int) {
      // changed = 3 gives 3 and 11 = 3, so the title is drawn; changed = 2 or 6 gives 2, which
      // defers to A().
      if ((changed and 11) != 2 || !composer!!.A()) {
        q2_2.c(d_2.b(R.string.dialog_remove_title, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, null, null, composer, 0, 64, 65534)
      } else {
        composer.e()
      }
    }

    companion object {
      val INSTANCE: RemoveDialogTitleContent = RemoveDialogTitleContent()
    }
  }

  internal class RemoveDialogMessageContent : Lambda<Unit>(2), Function2<Any?,Any?,Unit> {
    override fun invoke(p1: Any?, p2: Any?) {
      content(p1 as i_2?, (p2 as Number).toInt())
    }

    fun content(composer: i_2?, changed: Int) {
      if ((changed and 11) != 2 || !composer!!.A()) {
        // This has the same shape as the title content, with R.string.dialog_remove_message as the
        // resource.
        q2_2.c(d_2.b(R.string.dialog_remove_message, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, null, null, composer, 0, 64, 65534)
      } else {
        composer.e()
      }
    }

    companion object {
      val INSTANCE: RemoveDialogMessageContent = RemoveDialogMessageContent()
    }
  }
}
