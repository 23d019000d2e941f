/*
 * Accepts files whose name ends in ".json", compared case-sensitively, so "a.json" passes and
 * "a.JSON" does not. The kind value selects a branch, but both branches run the same test, so
 * every kind filters alike.
 */
package com.obnemex.app;

import java.io.File;
import java.io.FileFilter;

public final class JsonFileFilter implements FileFilter {
    public final int kind;

    public JsonFileFilter(int kind) {
        this.kind = kind;
    }

    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        switch (this.kind) {
            case 0:
                String name = file.getName();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                return kotlin.text.StringsKt.endsWith(name, ".json", false);
            default:
                String name2 = file.getName();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(name2, "getName(...)");
                return kotlin.text.StringsKt.endsWith(name2, ".json", false);
        }
    }
}
