package tms.tw.api;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Must be added before the Gson factory: a response body with no bytes converts to null instead of
 * reaching Gson, which would fail with an end-of-input error. Any other body is handed on to the
 * next converter unchanged.
 */
public class NullOnEmptyConverterFactory extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody body) throws IOException {
                // A chunked reply reports length -1 even when empty, so the source is checked too;
                // exhausted() only peeks, and the delegate still reads the whole body.
                if (body.contentLength() == 0 || body.source().exhausted()) {
                    body.close();
                    return null;
                }
                return delegate.convert(body);
            }
        };
    }
}
