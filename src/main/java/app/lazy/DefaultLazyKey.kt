/*
 * A Parcelable key that wraps an item index so it can be stored in saved state. Two keys are equal
 * exactly when their indices match, and the hash code follows the index.
 */
package app.lazy

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("BanParcelableUsage")
internal class DefaultLazyKey(private val index: Int) : Parcelable {
    /**
     * Only the index is written, and createFromParcel reads it back, so the write and read formats
     * must stay in step.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(index)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DefaultLazyKey) return false
        return index == other.index
    }

    override fun hashCode(): Int = index.hashCode()

    override fun toString(): String = "DefaultLazyKey(index=$index)"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DefaultLazyKey> =
            object : Parcelable.Creator<DefaultLazyKey> {
                override fun createFromParcel(parcel: Parcel): DefaultLazyKey {
                    return DefaultLazyKey(parcel.readInt())
                }

                override fun newArray(size: Int): Array<DefaultLazyKey?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
