package com.liulishuo.flutter_dynamic_library;

public final class R {
  private R() {

  }
}
