package f;

public interface Call extends Cloneable {
  /** Returns the request of this call. */
  okhttp3.Request request();

  void enqueue(okhttp3.Callback callback);

  /**
   * Cancels the request.
   */
  void cancel();

  boolean b();

  /**
   * Makes a call for the given request.
   */
  interface Factory {
    Call newCall(okhttp3.Request request);
  }
}
