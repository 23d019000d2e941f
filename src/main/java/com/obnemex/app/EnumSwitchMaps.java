package com.obnemex.app;

/**
 * Indexes are enum ordinals and values are case numbers. Ordinals left unmapped stay 0 and match
 * no case, and each guarded store keeps the table usable if one entry fails.
 */
public abstract class EnumSwitchMaps {
    public static final int[] $SwitchMap$com$obnemex$app$ActivationResult;

    static {
        // ActivationResult is a data class, not an enum, and no enum of the tree carries that
        // name, so the table is sized to hold the highest ordinal it maps.
        int[] iArr = new int[4];
        try {
            iArr[3] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[2] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        try {
            iArr[1] = 3;
        } catch (NoSuchFieldError unused3) {
        }
        $SwitchMap$com$obnemex$app$ActivationResult = iArr;
        int[] iArr2 = new int[RoutingMode.values().length];
        try {
            iArr2[0] = 1;
        } catch (NoSuchFieldError unused5) {
        }
        try {
            iArr2[1] = 2;
        } catch (NoSuchFieldError unused6) {
        }
        try {
            iArr2[2] = 3;
        } catch (NoSuchFieldError unused7) {
        }
    }
}
