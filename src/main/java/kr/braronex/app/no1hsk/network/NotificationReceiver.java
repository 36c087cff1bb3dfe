package kr.braronex.app.no1hsk.network;

import kr.braronex.app.no1hsk.AlarmReceiver;

/**
 * The daily word alarm's receiver under the name oldsrc/MainActivity schedules it with: it does
 * what AlarmReceiver does (opens the word push screen).
 */
public class NotificationReceiver extends AlarmReceiver {
}
