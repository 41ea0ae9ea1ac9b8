package com.bumptech.glide.s.m;

/** Records whether a pooled object is released, as FactoryPools sets it on acquire and release. */
public class StateVerifier {
  private volatile boolean isReleased;

  void setRecycled(boolean isRecycled) {
    isReleased = isRecycled;
  }
}
