package com.bumptech.glide.s.m;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/** Static factory methods and implementations for {@link Pools.Pool} instances. */
public final class a {

  /**
   * One shared no-op resetter serves every element type, since it never touches the object it is
   * given.
   */
  private static final g_2<Object> a =
      new g_2<Object>() {
        @Override
        public void a(Object object) {
          // Do nothing.
        }
      };

  private static <T extends f_2> Pools.Pool<T> a(Pools.Pool<T> pool, d_2<T> factory) {
    return b(pool, factory, c());
  }

  private static <T> Pools.Pool<T> b(Pools.Pool<T> pool, d_2<T> factory, g_2<T> resetter) {
    return new e_2<>(pool, factory, resetter);
  }

  @SuppressWarnings("unchecked")
  private static <T> g_2<T> c() {
    // This unchecked cast cannot fail at use, because the shared resetter ignores its argument.
    return (g_2<T>) a;
  }

  /**
   * Implementation of {@link Pools.Pool} that will reset {@link f_2} instances to
   * enforce proper usage of the pool.
   */
  private static final class e_2<T> implements Pools.Pool<T> {
    private final Pools.Pool<T> c;
    private final d_2<T> a;
    private final g_2<T> b;

    e_2(Pools.Pool<T> pool, d_2<T> factory, g_2<T> resetter) {
      this.c = pool;
      this.a = factory;
      this.b = resetter;
    }

    @Override
    public T acquire() {
      // When the pool is empty, the factory makes a new object. A null from the factory throws
      // here only when verbose logging is on.
      T result = c.acquire();
      if (result == null) {
        result = a.a();
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          Log.v("FactoryPools", "Created new " + result.getClass());
        }
      }

      // Every acquired object is marked as not released, whether it was pooled or new.
      if (result instanceof f_2) {
        ((f_2) result).b().b(false /*isReleased*/);
      }
      return result;
    }

    @Override
    public boolean release(T instance) {
      // The object is marked released and reset before it is offered back, so a pooled object is
      // never left in a live state.
      if (instance instanceof f_2) {
        ((f_2) instance).b().b(true /*isReleased*/);
      }
      b.a(instance);

      // Returns whether the wrapped pool accepted the object.
      return c.release(instance);
    }
  }

  public interface d_2<T> {
    T a();
  }

  public interface g_2<T> {
    void a(T object);
  }

  public static <T extends f_2> Pools.Pool<T> d(int size, d_2<T> factory) {
    return a(new Pools.SynchronizedPool<T>(size), factory);
  }

  public static <T> Pools.Pool<List<T>> e() {
    // The default list pool holds 20 lists.
    return f(20);
  }

  public static <T> Pools.Pool<List<T>> f(int size) {
    return b(new Pools.SynchronizedPool<List<T>>(size),
            new d_2<List<T>>() {
              @Override
              public List<T> a() {
                return new ArrayList<>();
              }
            },
            new g_2<List<T>>() {
              @Override
              public void a(List<T> object) {
                // Lists are cleared on release, so a reused list always starts empty.
                object.clear();
              }
            });
  }

  /** Interface that can be used with pooled objects to enforce proper pooling habits. */
  public interface f_2 {
    c_2 b();
  }
}
