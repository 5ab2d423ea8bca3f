package app.settings;

/**
 * Holds either a value or an error. isSuccess checks only that the error is null, so ofValue(null)
 * and ofError(null) both report success.
 */
public class Result2<T> {

    public final T value;
    public final Throwable error;

    private Result2(T value) {
        this.value = value;
        this.error = null;
    }

    public static <T> Result2<T> ofError(Throwable t) {
        return new Result2<>(t);
    }

    public static <T> Result2<T> ofValue(T t) {
        return new Result2<>(t);
    }

    public boolean isSuccess() {
        return error == null;
    }

    private Result2(Throwable error) {
        this.value = null;
        this.error = error;
    }


    public interface ErrorCallback {
        void onError(Throwable t);
    }
}
