/*
 * Keeps four cached function values, each made by handing l0.c_2.c a distinct integer key, false
 * and a singleton content object, then casting the result to a Function2 or Function3 type. The
 * get-prefixed properties return those same stored values. The two three-argument contents draw a
 * string resource through q2_2.c, sized with getMediumTextSize. The top-bar content passes
 * getAlertDialogLambda to f2_2.c, so running it leads into AlertDialogContent, which calls
 * showAdOptionsContent with an empty slot.
 */
package app.addtoplaylist

import a0.c1_2
import a0.f2_2
import a0.q2_2
import app.ui.components.getMediumTextSize
import com.mellaren.musicplayer.R
import e0.i_2
import j1.d_2
import kotlin.jvm.internal.Lambda
import u.o0_2

// Composable lambda singletons. Each content function skips its body when the
// changed flags report no new input and the composer allows skipping.
object OutlinedButtonLambdas {
   /**
    * All four fields are set once, in declaration order, the first time the object is accessed.
    * Each key passed to l0.c_2.c differs from every other key in this object and in the two
    * sibling objects.
    */
   val outlinedCancelButton: Function3<o0_2,i_2,Int,Unit> = l0.c_2.c(-985535095,false,OutlinedCancelButtonContent.INSTANCE) as Function3<o0_2,i_2,Int,Unit>
   val outlinedOkButton: Function3<o0_2,i_2,Int,Unit> = l0.c_2.c(-985534832,false,OutlinedOkButtonContent.INSTANCE) as Function3<o0_2,i_2,Int,Unit>
   val alertDialogLambda: Function2<i_2,Int,Unit> = l0.c_2.c(-985542244,false,AlertDialogContent.INSTANCE) as Function2<i_2,Int,Unit>
   val topAppBarLambda: Function2<i_2,Int,Unit> = l0.c_2.c(-985542154,false,TopAppBarContent.INSTANCE) as Function2<i_2,Int,Unit>

  /**
   * The getter returns the field itself, so the field and the getter give one shared instance.
   */
  val getOutlinedCancelButton: Function3<o0_2,i_2,Int,Unit>
     get() = outlinedCancelButton

  val getOutlinedOkButton: Function3<o0_2,i_2,Int,Unit>
     get() = outlinedOkButton

  val getAlertDialogLambda: Function2<i_2,Int,Unit>
     get() = alertDialogLambda


  internal class OutlinedCancelButtonContent : Lambda<Unit>(3), Function3<Any?,Any?,Any?,Unit> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
      // A null or wrong-typed p1, or a p3 that is null or not a Number, makes a cast throw before
      // content runs.
      content(p1 as o0_2, p2 as i_2?, (p3 as Number).toInt())
    }

    fun content(scope: o0_2, composer: i_2?, changed: Int) {
      // composer is dereferenced only once the masked flags equal 16, so on that path alone a null
      // composer fails at !!. Example: changed = 16 gives 16 and 81 = 16, and A() then decides;
      // changed = 17 gives 17, so the label is drawn without asking A().
      if ((changed and 81) != 16 || !composer!!.A()) {
        // The label comes from d_2.b with R.string.cancel. Every call in these files that passes
        // getMediumTextSize ends with 65526, while the calls passing 0L end with 65534.
        q2_2.c(d_2.b(R.string.cancel, composer, 0), null, 0L, getMediumTextSize(composer, 0), null, null, null, 0L, null, null, 0L, 0, false, 0, null, null, composer, 0, 64, 65526)
      } else {
        composer.e()
      }
    }

    companion object {
      val INSTANCE: OutlinedCancelButtonContent = OutlinedCancelButtonContent()
    }
  }

  internal class OutlinedOkButtonContent : Lambda<Unit>(3), Function3<Any?,Any?,Any?,Unit> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
      content(p1 as o0_2, p2 as i_2?, (p3 as Number).toInt())
    }

    fun content(scope: o0_2, composer: i_2?, changed: Int) {
      if ((changed and 81) != 16 || !composer!!.A()) {
        q2_2.c(d_2.b(R.string.ok, composer, 0), null, 0L, getMediumTextSize(composer, 0), null, null, null, 0L, null, null, 0L, 0, false, 0, null, null, composer, 0, 64, 65526)
      } else {
        composer.e()
      }
    }

    companion object {
      val INSTANCE: OutlinedOkButtonContent = OutlinedOkButtonContent()
    }
  }

  internal class AlertDialogContent : Lambda<Unit>(2), Function2<Any?,Any?,Unit> {
    override fun invoke(p1: Any?, p2: Any?) {
      content(p1 as i_2?, (p2 as Number).toInt())
    }

    fun content(composer: i_2?, changed: Int) {
      // Two-argument contents test mask 11 against 2 instead of 81 against 16. For example,
      // changed = 6 gives 6 and 11 = 2, so A() is asked; changed = 3 gives 3, and the dialog
      // content is built.
      if ((changed and 11) != 2 || !composer!!.A()) {
        // The slot argument is the AlertDialogEmptyContent singleton, whose content body is empty.
        showAdOptionsContent(true, true, null, null, false, AlertDialogEmptyContent.INSTANCE, composer, 28086)
      } else {
        composer.e()
      }
    }


    internal class AlertDialogEmptyContent : Lambda<Unit>(1), Function1<Any?,Unit> {
      override fun invoke(p1: Any?) {
        content((p1 as Number).toInt())
      }

      fun content(changed: Int) {
      }

      companion object {
        val INSTANCE: AlertDialogEmptyContent = AlertDialogEmptyContent()
      }
    }

    companion object {
      val INSTANCE: AlertDialogContent = AlertDialogContent()
    }
  }

  internal class TopAppBarContent : Lambda<Unit>(2), Function2<Any?,Any?,Unit> {
    override fun invoke(p1: Any?, p2: Any?) {
      content(p1 as i_2?, (p2 as Number).toInt())
    }

    fun content(composer: i_2?, changed: Int) {
      if ((changed and 11) != 2 || !composer!!.A()) {
        // getAlertDialogLambda is read each time this runs, so f2_2.c receives the cached value
        // built from AlertDialogContent rather than a new wrapper.
        f2_2.c(null, null, c1_2.a.a(composer, 8).n(), 0L, null, 0.0f, getAlertDialogLambda, composer, 0, 59)
      } else {
        composer.e()
      }
    }

    companion object {
      val INSTANCE: TopAppBarContent = TopAppBarContent()
    }
  }
}
