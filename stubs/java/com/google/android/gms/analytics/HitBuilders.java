package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' hit builders (see GoogleAnalytics): a hit is a map of names
 * to values.
 */
public class HitBuilders {

  protected static class HitBuilder<T extends HitBuilder<T>> {

    private final Map<String, String> mParams = new HashMap<String, String>();

    @SuppressWarnings("unchecked")
    public T set(String name, String value) {
      mParams.put(name, value);
      return (T) this;
    }

    public Map<String, String> build() {
      return new HashMap<String, String>(mParams);
    }
  }

  public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {

    public AppViewBuilder() {
      set("type", "screenview");
    }
  }

  public static class EventBuilder extends HitBuilder<EventBuilder> {

    public EventBuilder() {
      set("type", "event");
    }

    public EventBuilder(String category, String action) {
      this();
      setCategory(category);
      setAction(action);
    }

    public EventBuilder setCategory(String category) {
      // Keys here are plain words such as category; Play services uses its protocol keys, such as
      // &ec, &ea and &el.
      return set("category", category);
    }

    public EventBuilder setAction(String action) {
      return set("action", action);
    }

    public EventBuilder setLabel(String label) {
      return set("label", label);
    }
  }
}
