package com.mivorio.dev137436.app223581;

import android.content.res.AssetFileDescriptor;

/**
 * A task that reads an {@link AudioFileInfo} and reports it to an {@link InfoListener}. The
 * listener names its caller as {@code Informable<AssetFileDescriptor>}, so both the asset and the
 * URL task implement that type.
 *
 * @param <T> the kind of source the listener sees the caller as reading
 */
public interface Informable<T> {

    interface InfoListener {
        /** Called on the main thread, also after a failed read (then the info fields are empty). */
        void onComplete(Informable<AssetFileDescriptor> caller, AudioFileInfo info);
    }
}
