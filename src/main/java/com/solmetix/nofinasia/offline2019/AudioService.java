package com.solmetix.nofinasia.offline2019;

public class AudioService extends android.app.Service { public enum State { Preparing, Playing, Paused, Stopped } @Override public android.os.IBinder onBind(android.content.Intent i) { return null; } }
