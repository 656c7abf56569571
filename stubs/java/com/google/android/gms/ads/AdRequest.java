package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for Google Play services' ad request (see AdView): it only holds what the app puts in.
 */
public final class AdRequest {

  /**
   * A plain word here; in Play services this constant is the emulator's hashed test-device ID.
   */
  public static final String DEVICE_ID_EMULATOR = "emulator";

  public static final int ERROR_CODE_NO_FILL = 3;

  private final List<String> mTestDevices;

  private final Integer mGender;

  private final Date mBirthday;

  private AdRequest(Builder builder) {
    mTestDevices = builder.mTestDevices;
    mGender = builder.mGender;
    mBirthday = builder.mBirthday;
  }

  @Override
  public String toString() {
    return "AdRequest{testDevices=" + mTestDevices + ", gender=" + mGender + ", birthday=" + mBirthday + "}";
  }

  public static final class Builder {

    private final List<String> mTestDevices = new ArrayList<String>();

    private Integer mGender;

    private Date mBirthday;

    public Builder addTestDevice(String deviceId) {
      mTestDevices.add(deviceId);
      return this;
    }

    public Builder setGender(int gender) {
      mGender = gender;
      return this;
    }

    public Builder setBirthday(Date birthday) {
      mBirthday = birthday;
      return this;
    }

    public AdRequest build() {
      return new AdRequest(this);
    }
  }
}
