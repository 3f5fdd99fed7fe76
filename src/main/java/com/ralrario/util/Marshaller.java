/*
 * Serializes a Parcelable to bytes prefixed with the name of its type enum, and rebuilds it by
 * reading that name back and asking the subclass for the matching Creator. marshall and unmarshall
 * must agree on this layout: name first, then the object's own fields.
 */
package com.ralrario.util;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class Marshaller<A extends Marshaller.WithType & Parcelable> {

    public interface WithType {
        Enum<?> getType();
    }

    public byte[] marshall(A obj) {
        if (obj.getType() != null) {
            Parcel parcel = Parcel.obtain();
            parcel.writeString(obj.getType().name());
            obj.writeToParcel(parcel, 0);
            byte[] r = parcel.marshall();
            parcel.recycle();
            return r;
        } else {
            return new byte[0];
        }
    }

    public A unmarshall(byte b[]) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(b, 0, b.length);
        // unmarshall leaves the position at the end of the data, so it is rewound before the type
        // name can be read.
        parcel.setDataPosition(0);
        String tpe = parcel.readString();
        if (tpe != null) {
            Parcelable.Creator<A> creator = creatorForEnum(tpe);
            // An enum name the subclass does not recognise makes creatorForEnum return null, and
            // unmarshall then returns null.
            if (creator != null) {
               A r = creator.createFromParcel(parcel);
                parcel.recycle();
                return r;
            } else {
                parcel.recycle();
                return null;
            }
        } else {
            parcel.recycle();
            return null;
        }
    }

    protected abstract Parcelable.Creator<A> creatorForEnum(String enumValue);

}
