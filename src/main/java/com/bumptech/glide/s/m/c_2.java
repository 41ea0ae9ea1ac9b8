package com.bumptech.glide.s.m;

/** Records whether a pooled object is released, as a sets it on acquire and release. */
public class c_2 {
  private volatile boolean a;

  void b(boolean isRecycled) {
    a = isRecycled;
  }
}
