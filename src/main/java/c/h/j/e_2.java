package c.h.j;

/** An object pool, as com.bumptech.glide.s.m.a uses it (androidx.core.util.Pools.Pool). */
public interface e_2<T> {
  /** Takes an object from the pool, or null if it is empty. */
  T b();

  /** Puts instance back; false if the pool is full. */
  boolean a(T instance);
}
