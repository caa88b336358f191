/*
 * Holds four cached function values, each built by passing l0.c_2.c a distinct integer key, false
 * and a singleton content object, then casting the result to a Function2 or Function3 type. The
 * get-prefixed properties return the same stored values. Every content resolves a string resource
 * through d_2.b and hands it to q2_2.c. The ok, cancel and storage tip contents pass
 * getMediumTextSize as the fourth argument, while the title passes 0L.
 */
package app.addtoplaylist

import a0.q2_2
import app.ui.components.getMediumTextSize
import com.mellaren.musicplayer.R
import e0.i_2
import j1.d_2
import kotlin.jvm.internal.Lambda
import u.o0_2

// Composable lambda singletons. Each content function skips its body when the
// changed flags report no new input and the composer allows skipping.
object PermissionsButtonLambdas {
   /**
    * Fields are created in declaration order on first access to the object. The ok and cancel
    * fields hold three-argument functions, and the title and tip fields hold two-argument ones.
    */
   val permissionsOkButton: Function3<o0_2,i_2,Int,Unit> = l0.c_2.c(-985533810,false,PermissionsOkButtonContent.INSTANCE) as Function3<o0_2,i_2,Int,Unit>
   val permissionsCancelButton: Function3<o0_2,i_2,Int,Unit> = l0.c_2.c(-985533124,false,PermissionsCancelButtonContent.INSTANCE) as Function3<o0_2,i_2,Int,Unit>
   val permissionsTitle: Function2<i_2,Int,Unit> = l0.c_2.c(-985533602,false,PermissionsTitleContent.INSTANCE) as Function2<i_2,Int,Unit>
   val storagePermissionTip: Function2<i_2,Int,Unit> = l0.c_2.c(-985533633,false,StoragePermissionTipContent.INSTANCE) as Function2<i_2,Int,Unit>

  val getPermissionsOkButton: Function3<o0_2,i_2,Int,Unit>
     get() = permissionsOkButton

  val getPermissionsCancelButton: Function3<o0_2,i_2,Int,Unit>
     get() = permissionsCancelButton

  val getPermissionsTitle: Function2<i_2,Int,Unit>
     get() = permissionsTitle

  val getStoragePermissionTip: Function2<i_2,Int,Unit>
     get() = storagePermissionTip


  internal class PermissionsOkButtonContent : Lambda<Unit>(3), Function3<Any?,Any?,Any?,Unit> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
      // A p3 that is null or not a Number makes the cast throw before content runs.
      content(p1 as o0_2, p2 as i_2?, (p3 as Number).toInt())
    }

    fun content(scope: o0_2, composer: i_2?, changed: Int) {
      // changed = 80 gives 80 and 81 = 80, not 16, so the label is drawn. changed = 16 matches; a
      // null composer then fails at !!, while a false A() still draws the label.
      if ((changed and 81) != 16 || !composer!!.A()) {
        // This call matches OutlinedOkButtonContent argument for argument.
        q2_2.c(d_2.b(R.string.ok, composer, 0), null, 0L, getMediumTextSize(composer, 0), null, null, null, 0L, null, null, 0L, 0, false, 0, null, null, composer, 0, 64, 65526)
      } else {
        composer.e()
      }
    }

    companion object {
      val INSTANCE: PermissionsOkButtonContent = PermissionsOkButtonContent()
    }
  }

  internal class PermissionsCancelButtonContent : Lambda<Unit>(3), Function3<Any?,Any?,Any?,Unit> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
      content(p1 as o0_2, p2 as i_2?, (p3 as Number).toInt())
    }

    fun content(scope: o0_2, composer: i_2?, changed: Int) {
      if ((changed and 81) != 16 || !composer!!.A()) {
        q2_2.c(d_2.b(R.string.cancel, composer, 0), null, 0L, getMediumTextSize(composer, 0), null, null, null, 0L, null, null, 0L, 0, false, 0, null, null, composer, 0, 64, 65526)
      } else {
        composer.e()
      }
    }

    companion object {
      val INSTANCE: PermissionsCancelButtonContent = PermissionsCancelButtonContent()
    }
  }

  internal class PermissionsTitleContent : Lambda<Unit>(2), Function2<Any?,Any?,Unit> {
    override fun invoke(p1: Any?, p2: Any?) {
      content(p1 as i_2?, (p2 as Number).toInt())
    }

    fun content(composer: i_2?, changed: Int) {
      // changed = 10 gives 10 and 11 = 10, not 2, so the title is drawn; changed = 2 leaves the
      // choice to A().
      if ((changed and 11) != 2 || !composer!!.A()) {
        // Unlike the other contents in this object, the title passes 0L as the fourth argument and
        // ends with 65534 rather than 65526.
        q2_2.c(d_2.b(R.string.permissions, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, null, null, composer, 0, 64, 65534)
      } else {
        composer.e()
      }
    }

    companion object {
      val INSTANCE: PermissionsTitleContent = PermissionsTitleContent()
    }
  }

  internal class StoragePermissionTipContent : Lambda<Unit>(2), Function2<Any?,Any?,Unit> {
    override fun invoke(p1: Any?, p2: Any?) {
      content(p1 as i_2?, (p2 as Number).toInt())
    }

    fun content(composer: i_2?, changed: Int) {
      if ((changed and 11) != 2 || !composer!!.A()) {
        // The tip uses R.string.tip_sto_perm with the same getMediumTextSize and 65526 pairing as
        // the two buttons.
        q2_2.c(d_2.b(R.string.tip_sto_perm, composer, 0), null, 0L, getMediumTextSize(composer, 0), null, null, null, 0L, null, null, 0L, 0, false, 0, null, null, composer, 0, 64, 65526)
      } else {
        composer.e()
      }
    }

    companion object {
      val INSTANCE: StoragePermissionTipContent = StoragePermissionTipContent()
    }
  }
}
