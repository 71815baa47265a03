/*
 * OkHttp request body that streams the data behind a content Uri; subclasses provide the
 * ContentResolver, which contentType and writeTo query anew on each call.
 */
package bririrel.blogspot.com.visionsender;

import android.content.ContentResolver;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public abstract class customRequestBody extends RequestBody {

    private Uri uri = null;

    public customRequestBody(@NonNull Uri uri) {
        this.uri = uri;
    }

    /**
     * Null when the resolver knows no type for the Uri.
     */
    @Override
    public MediaType contentType() {
        String type = getContentResolver().getType(uri);
        return type != null ? MediaType.parse(type) : null;
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        InputStream in = null;
        Source source = null;
        try {
            in = getContentResolver().openInputStream(uri);
            source = Okio.source(in);
            sink.writeAll(source);
        } finally {
            // Errors closing the Okio source are swallowed; closing the stream itself can still
            // throw from here.
            Util.closeQuietly(source);
            if (in != null) {
                in.close();
            }
        }
    }

    public abstract ContentResolver getContentResolver();
}
