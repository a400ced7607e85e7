/*
 * Makes a Paint storable: writeObject writes seven of its properties and readObject reads them
 * back in the same order.
 */
package com.brivirio.messenger.module.draw;

import android.graphics.Paint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Paint that can be serialized. Only what the drawn elements use is kept: colour (with alpha),
 * stroke width, text size, style, stroke cap and join, and anti-aliasing.
 */
public class SerializablePaint extends Paint implements Serializable {

    private static final long serialVersionUID = 1L;

    public SerializablePaint() {
        super();
    }

    public SerializablePaint(int flags) {
        super(flags);
    }

    public SerializablePaint(Paint paint) {
        super(paint);
    }

    /**
     * The order of these writes is the stream format, and readObject must follow it exactly.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(getColor());
        out.writeFloat(getStrokeWidth());
        out.writeFloat(getTextSize());
        out.writeInt(getStyle().ordinal());
        out.writeInt(getStrokeCap().ordinal());
        out.writeInt(getStrokeJoin().ordinal());
        out.writeBoolean(isAntiAlias());
    }

    /**
     * Paint itself is not Serializable, so its no-arg constructor runs first and every property
     * not read here keeps Paint's default.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        setColor(in.readInt());
        setStrokeWidth(in.readFloat());
        setTextSize(in.readFloat());
        // Enums are stored by ordinal and looked up in values(), so an index outside the enum
        // throws ArrayIndexOutOfBoundsException.
        setStyle(Style.values()[in.readInt()]);
        setStrokeCap(Cap.values()[in.readInt()]);
        setStrokeJoin(Join.values()[in.readInt()]);
        setAntiAlias(in.readBoolean());
    }
}
