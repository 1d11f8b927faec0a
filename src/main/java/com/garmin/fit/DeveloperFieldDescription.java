/*
 * Pairs a developer data-id message with a field-description message and reads values from them,
 * substituting defaults where the message has none. The version falls back to 65535. The UUID is
 * null unless the id holds exactly 16 bytes. A missing field number yields the UINT8 invalid
 * marker.
 */
package com.garmin.fit;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A domain layer object which links together a developer {@link FieldDescriptionMesg} 
 * with the appropriate {@link DeveloperDataIdMesg}.
 */
public class DeveloperFieldDescription {

    private final FieldDescriptionMesg fieldDescription;
    private final DeveloperDataIdMesg developerId;

    DeveloperFieldDescription(DeveloperDataIdMesg developerId, FieldDescriptionMesg fieldDescription) {
        this.developerId = developerId;
        this.fieldDescription = fieldDescription;
    }

    public long getApplicationVersion() {
        Long appVer = developerId.getApplicationVersion();
        return appVer == null ? 65535L : appVer;
    }

    public UUID getApplicationId() {
        UUID uuid = null;
        Byte[] bytes = developerId.getApplicationId();

        if (bytes != null && bytes.length == 16) {
            byte[] idBytes = new byte[bytes.length];

            // A byte counter is enough because the loop runs only when the length is 16.
            for (byte i = 0; i < bytes.length; i++) {
                if (bytes[i] != null) {
                    idBytes[i] = bytes[i];
                } else {
                    // Null entries become 0xFF, so an id with gaps still produces a UUID.
                    idBytes[i] = (byte) 0xFF;
                }
            }

            ByteBuffer bb = ByteBuffer.wrap(idBytes);
            // Bytes 0–7 form the high half and bytes 8–15 the low half, read big-endian, which is
            // ByteBuffer's default order.
            long mostSignificantBits = bb.getLong();
            long leastSignificantBits = bb.getLong();
            uuid = new UUID(mostSignificantBits, leastSignificantBits);
        }

        return uuid;
    }

    public short getFieldDefinitionNumber() {
        Short fieldNum = fieldDescription.getFieldDefinitionNumber();
        return fieldNum == null ? Fit.UINT8_INVALID : fieldNum;
    }
}
