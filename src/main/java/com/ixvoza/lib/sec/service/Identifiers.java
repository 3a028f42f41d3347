/*
 * Immutable holder of the four identifier strings that ConfigRequest writes into every request
 * body. Any of them may be null, and putOpt then leaves that key out of the JSON.
 */
package com.ixvoza.lib.sec.service;

/**
 * The device, install, SIM and roaming identifiers sent with every request.
 */
public final class Identifiers {
  private final String mDevice;
  private final String mInstall;
  private final String mSim;
  private final String mRoaming;

  public Identifiers(final String device, final String install, final String sim, final String roaming) {
    mDevice = device;
    mInstall = install;
    mSim = sim;
    mRoaming = roaming;
  }

  public String getDevice() {
    return mDevice;
  }

  public String getInstall() {
    return mInstall;
  }

  public String getSim() {
    return mSim;
  }

  public String getRoaming() {
    return mRoaming;
  }
}
