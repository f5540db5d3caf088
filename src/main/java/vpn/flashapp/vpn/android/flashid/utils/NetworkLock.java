package vpn.flashapp.vpn.android.flashid.utils;

import java.util.Calendar;

/**
 * Holds one process-wide time-window network lock, reached through getInstance.
 */
public class NetworkLock {

    // 开始时间
    private long bMsOfDay = 0;
    // 结束时间
    private long eMsOfDay = 0;
    // 是否延时
    private boolean isTwoDay = false;
    // 是否打开锁定
    private boolean isOpenLock = false;
    // 最近一次检查的时间（毫秒）
    private long checkLockTime = 0;
    // 是否需要锁定网络
    private boolean lockNet = false;
    // 限制类型
    private int cycle;

    private static NetworkLock _instance = new NetworkLock();

    private NetworkLock() {
    }

    public static NetworkLock getInstance() {
        return _instance;
    }

    /**
     * 设置软件上网限制时段；
     *
     * @param bHour
     *            开始的时间点；
     * @param bMinute
     *            开始的时间点；
     * @param eHour
     *            结束的时间点；
     * @param eMinute
     *            结束的时间点；
     */
    public void setLockTime(int bHour, int bMinute, int eHour, int eMinute,
                            int cycle) {
        // Despite the "Ms" name, values are seconds since midnight: 22:30 gives (22*60+30)*60 =
        // 81000.
        long bMsOfD = (bHour * 60 + bMinute) * 60;
        try {
            bMsOfDay = bMsOfD;
            long emsOfD = (eHour * 60 + eMinute) * 60;
            eMsOfDay = emsOfD;
            // An end at or before the start means the window wraps past midnight, e.g. 22:00 to
            // 06:00; equal times also count as wrapping.
            if (eMsOfDay <= bMsOfDay) {
                isTwoDay = true;
            } else {
                isTwoDay = false;
            }
            this.cycle = cycle;
            isOpenLock = true;
            checkLockTime = 0;
        } catch (Exception ex) {
        }
    }

    /**
     * 关闭网络的锁；
     */
    public void closeLock() {
        isOpenLock = false;
        checkLockTime = 0;
    }

    /**
     * 判断联网是否被锁定了；
     *
     * @return true 为锁定，false 为没锁；
     */
    public boolean isLock() {
        // The result is cached for 60 seconds, so a schedule change or closeLock shows at once
        // only because both reset checkLockTime to 0.
        if ((System.currentTimeMillis() - checkLockTime) < 60000) {
            return lockNet;
        }

        checkLockTime = System.currentTimeMillis();
        lockNet = false;
        if (isOpenLock == false) {
            return lockNet = false;
        }

        Calendar cdate = Calendar.getInstance();
        // Built in seconds to match bMsOfDay and eMsOfDay: 08:15:30 gives (8*60+15)*60+30 = 29730.
        long currMsOfDay = cdate.get(Calendar.HOUR_OF_DAY) * 60;// 把小时转换成分钟
        currMsOfDay += cdate.get(Calendar.MINUTE); // 加上分钟得到当天的时间点
        currMsOfDay *= 60;
        currMsOfDay += cdate.get(Calendar.SECOND);
        // Calendar's DAY_OF_WEEK runs 1 (Sunday) to 7, so after subtracting 1, Sunday is 0, Monday
        // 1 and Saturday 6.
        int currWeekOfDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;

        // For a wrapping window, the part after the start belongs to the chosen day and the part
        // before the end belongs to the day after it.
        if (isTwoDay) { // 第二天才结束
            switch (cycle) {
                case 1: // 每天
                    if (currMsOfDay >= bMsOfDay || currMsOfDay <= eMsOfDay) {
                        lockNet = true;
                    }
                    break;
                // Monday locks only from the start time, and Saturday only up to the end time,
                // carrying over the Friday night window.
                case 2: // 工作日（周一至周五）生效
                    if (currWeekOfDay == 1) {
                        if (currMsOfDay >= bMsOfDay) {
                            lockNet = true;
                        }
                    } else if (currWeekOfDay == 6) {
                        if (currMsOfDay <= eMsOfDay) {
                            lockNet = true;
                        }
                    } else if (currWeekOfDay > 1 && currWeekOfDay < 6
                            && (currMsOfDay >= bMsOfDay || currMsOfDay <= eMsOfDay)) {
                        lockNet = true;
                    }
                    break;
                case 3: // 在每周的星期一生效
                    if (currWeekOfDay == 1) {
                        if (currMsOfDay >= bMsOfDay) {
                            lockNet = true;
                        }
                    } else if ((currMsOfDay <= eMsOfDay) && (currWeekOfDay == 2)) {
                        lockNet = true;
                    }
                    break;
                case 4: // 在每周的星期二生效
                    if (currWeekOfDay == 2) {
                        if (currMsOfDay >= bMsOfDay) {
                            lockNet = true;
                        }
                    } else if ((currMsOfDay <= eMsOfDay) && (currWeekOfDay == 3)) {
                        lockNet = true;
                    }
                    break;
                case 5: // 在每周的星期三生效
                    if (currWeekOfDay == 3) {
                        if (currMsOfDay >= bMsOfDay) {
                            lockNet = true;
                        }
                    } else if ((currMsOfDay <= eMsOfDay) && (currWeekOfDay == 4)) {
                        lockNet = true;
                    }
                    break;
                case 6: // 在每周的星期四生效
                    if (currWeekOfDay == 4) {
                        if (currMsOfDay >= bMsOfDay) {
                            lockNet = true;
                        }
                    } else if ((currMsOfDay <= eMsOfDay) && (currWeekOfDay == 5)) {
                        lockNet = true;
                    }
                    break;
                case 7: // 在每周的星期五生效
                    if (currWeekOfDay == 5) {
                        if (currMsOfDay >= bMsOfDay) {
                            lockNet = true;
                        }
                    } else if ((currMsOfDay <= eMsOfDay) && (currWeekOfDay == 6)) {
                        lockNet = true;
                    }
                    break;
                case 8: // 在每周的星期六生效
                    if (currWeekOfDay == 6) {
                        if (currMsOfDay >= bMsOfDay) {
                            lockNet = true;
                        }
                    } else if ((currMsOfDay <= eMsOfDay) && (currWeekOfDay == 0)) {
                        lockNet = true;
                    }
                    break;
                case 9: // 在每周的星期日生效
                    if (currWeekOfDay == 0) {
                        if (currMsOfDay >= bMsOfDay) {
                            lockNet = true;
                        }
                    } else if ((currMsOfDay <= eMsOfDay) && (currWeekOfDay == 1)) {
                        lockNet = true;
                    }
                    break;
                default:
                    break;
            }
        } else { // 当天内结束
            switch (cycle) {
                case 1: // 每天
                    if (currMsOfDay >= bMsOfDay && currMsOfDay <= eMsOfDay) {
                        lockNet = true;
                    }
                    break;
                case 2: // 工作日（周一至周五）生效
                    if (currWeekOfDay >= 1 && currWeekOfDay <= 5
                            && currMsOfDay >= bMsOfDay && currMsOfDay <= eMsOfDay) {
                        lockNet = true;
                    }
                    break;
                case 3: // 在每周的星期一生效
                    if (currWeekOfDay == 1 && currMsOfDay >= bMsOfDay
                            && currMsOfDay <= eMsOfDay) {
                        lockNet = true;
                    }
                    break;
                case 4: // 在每周的星期二生效
                    if (currWeekOfDay == 2 && currMsOfDay >= bMsOfDay
                            && currMsOfDay <= eMsOfDay) {
                        lockNet = true;
                    }
                    break;
                case 5: // 在每周的星期三生效
                    if (currWeekOfDay == 3 && currMsOfDay >= bMsOfDay
                            && currMsOfDay <= eMsOfDay) {
                        lockNet = true;
                    }
                    break;
                case 6: // 在每周的星期四生效
                    if (currWeekOfDay == 4 && currMsOfDay >= bMsOfDay
                            && currMsOfDay <= eMsOfDay) {
                        lockNet = true;
                    }
                    break;
                case 7: // 在每周的星期五生效
                    if (currWeekOfDay == 5 && currMsOfDay >= bMsOfDay
                            && currMsOfDay <= eMsOfDay) {
                        lockNet = true;
                    }
                    break;
                case 8: // 在每周的星期六生效
                    if (currWeekOfDay == 6 && currMsOfDay >= bMsOfDay
                            && currMsOfDay <= eMsOfDay) {
                        lockNet = true;
                    }
                    break;
                case 9: // 在每周的星期日生效
                    if (currWeekOfDay == 0 && currMsOfDay >= bMsOfDay
                            && currMsOfDay <= eMsOfDay) {
                        lockNet = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return lockNet;
    }
}
