/*
 * Loads a SoundSpec into a SoundPool and returns the id from SoundPool.load, or 0 when the spec
 * gives neither a resource id nor a file name.
 */
package app.extensions;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

import media.SoundSpec;

public abstract class SoundPoolExtKt {
    public static final int loadSound(SoundPool soundPool, Context context, SoundSpec sound) {
        Intrinsics.checkNotNullParameter(soundPool, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sound, "sound");
        // A nonzero resource id wins, and the file name is then ignored.
        if (sound.getResourceId() != 0) {
            return soundPool.load(context, sound.getResourceId(), 1);
        }
        if (sound.getFileName() == null) {
            return 0;
        }
        // Keeps only the part before the first dot, e.g. beep.ogg and beep.v2.ogg both give beep.
        String soundName = (String) kotlin.collections.CollectionsKt.first(kotlin.text.StringsKt.split(sound.getFileName(), new String[]{"."}, false, 0));
        // Look the name up as a resource, then with the "sc_" prefix, else load the file itself
        int resourceId = SoundResources.findResourceId(context, soundName);
        // For example, beep is tried as beep and then as sc_beep, while a name already starting
        // with sc_ is tried only once.
        if (resourceId <= 0 && !kotlin.text.StringsKt.startsWith(soundName, "sc_", false)) {
            resourceId = SoundResources.findResourceId(context, "sc_" + soundName);
        }
        if (resourceId > 0) {
            return soundPool.load(context, resourceId, 1);
        }
        // The fallback opens the full file name, extension included; the descriptor is closed
        // after loading, and any failure on close is ignored.
        AssetFileDescriptor afd = SoundResources.openAssetFile(context, sound.getFileName());
        try {
            return soundPool.load(afd, 1);
        } finally {
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
