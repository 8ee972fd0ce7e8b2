package com.telnerix.lagureggaeskaoffline;

import android.os.Binder;
import java.lang.ref.WeakReference;

/** Binder handed to local clients; it holds the bound service weakly. */
public class ServiceBinder<T> extends Binder {

  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<T>(service);
  }
}
