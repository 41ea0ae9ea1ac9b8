package c.h.j;

import androidx.core.util.Pools;

/** A thread-safe pool of at most maxPoolSize objects, handing on to androidx.core.util.Pools.SynchronizedPool. */
public class g_2<T> implements e_2<T> {
  private final Pools.SynchronizedPool<T> a;

  public g_2(int maxPoolSize) {
    a = new Pools.SynchronizedPool<>(maxPoolSize);
  }

  @Override public T b() {
    return a.acquire();
  }

  @Override public boolean a(T instance) {
    return a.release(instance);
  }
}
