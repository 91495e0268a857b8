/*
 * Base application that creates one shared Apache HTTP client when the process starts and gives
 * subclasses access to it through a protected getter.
 */
package com.welnerel.base;

import android.app.Application;
import android.net.http.AndroidHttpClient;

import org.apache.http.client.HttpClient;

public abstract class WelnerelApplication extends Application {
  private HttpClient httpClient;

  @Override
  public void onCreate() {
    super.onCreate();
    httpClient = AndroidHttpClient.newInstance("my-Android-HttpClient", this);
  }

  protected HttpClient getHttpClient() {
    return httpClient;
  }
}
