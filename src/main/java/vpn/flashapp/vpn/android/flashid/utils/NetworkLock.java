/*
 * Decides whether network use falls in a daily time window set by setLockTime, such as 22:00 to
 * 06:00. The window is limited by cycle to every day, to weekdays or to one weekday. Times are
 * compared as seconds since midnight, and a window whose end is not after its start is treated as
 * crossing midnight. isLock recomputes at most once a minute and returns the cached lockNet in
 * between, while setLockTime and closeLock clear the cache time so their change shows on the next
 * call. The single shared instance holds all state.
 */
package vpn.flashapp.vpn.android.flashid.utils;

import java.util.Calendar;

public class NetworkLock {

    // 开始时间
    private long bSecondOfDay = 0;
    // 结束时间
    private long eSecondOfDay = 0;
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

    /**
     * Created eagerly behind a private constructor, so every caller shares one window and one
     * cache.
     */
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
        // Values are seconds since midnight: 22:30 gives (22*60+30)*60 = 81000.
        try {
            bSecondOfDay = (bHour * 60 + bMinute) * 60;
            eSecondOfDay = (eHour * 60 + eMinute) * 60;
            // e <= b means the window ends on the next day: 22:00 to 06:00 gives e = 21600 <= b =
            // 79200. Equal start and end also count, which makes a daily window match every
            // second.
            if (eSecondOfDay <= bSecondOfDay) {
                isTwoDay = true;
            } else {
                isTwoDay = false;
            }
            this.cycle = cycle;
            isOpenLock = true;
            // Zero makes the next isLock skip the 60-second cache and recompute with the new
            // window.
            checkLockTime = 0;
        } catch (Exception ex) {
        }
    }

    /**
     * 关闭网络的锁；
     */
    public void closeLock() {
        isOpenLock = false;
        // Zero forces the next isLock past the cache, so it returns false at once.
        checkLockTime = 0;
    }

    /**
     * 判断联网是否被锁定了；
     *
     * @return true 为锁定，false 为没锁；
     */
    public boolean isLock() {
        // Within 60 s of the last computation the stored result is returned, even if the clock has
        // since entered or left the window. With a window from 08:00 computed false at 07:59:30,
        // isLock stays false until 08:00:30.
        if ((System.currentTimeMillis() - checkLockTime) < 60000) {
            return lockNet;
        }

        checkLockTime = System.currentTimeMillis();
        // Every branch below only sets lockNet to true, so a time that matches no branch leaves it
        // false.
        lockNet = false;
        if (isOpenLock == false) {
            return lockNet = false;
        }

        Calendar cdate = Calendar.getInstance();
        // Built in seconds to match bSecondOfDay and eSecondOfDay: 08:15:30 gives
        // (8*60+15)*60+30 = 29730.
        long currSecondOfDay = cdate.get(Calendar.HOUR_OF_DAY) * 60;// 把小时转换成分钟
        currSecondOfDay += cdate.get(Calendar.MINUTE); // 加上分钟得到当天的时间点
        currSecondOfDay *= 60;
        currSecondOfDay += cdate.get(Calendar.SECOND);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this gives 0 for Sunday through
        // 6 for Saturday. Cycle n from 3 to 8 therefore checks day n - 2, and cycle 9 checks day
        // 0.
        int currDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;

        if (isTwoDay) { // 第二天才结束
            switch (cycle) {
                case 1: // 每天
                    // Inside the window means at or after the start, or at or before the end. For
                    // 22:00 to 06:00, 23:00 (82800 >= 79200) and 05:00 (18000 <= 21600) lock, and
                    // 12:00 (43200) does not.
                    if (currSecondOfDay >= bSecondOfDay || currSecondOfDay <= eSecondOfDay) {
                        lockNet = true;
                    }
                    break;
                case 2: // 工作日（周一至周五）生效
                    // Monday locks only from the start, since its early hours belong to Sunday's
                    // window. Saturday (6) locks only until the end, the tail of Friday's window.
                    // Tuesday to Friday lock in both parts, and Sunday never locks.
                    if (currDayOfWeek == 1) {
                        if (currSecondOfDay >= bSecondOfDay) {
                            lockNet = true;
                        }
                    } else if (currDayOfWeek == 6) {
                        if (currSecondOfDay <= eSecondOfDay) {
                            lockNet = true;
                        }
                    } else if (currDayOfWeek > 1 && currDayOfWeek < 6
                            && (currSecondOfDay >= bSecondOfDay || currSecondOfDay <= eSecondOfDay)) {
                        lockNet = true;
                    }
                    break;
                case 3: // 在每周的星期一生效
                    // A one-day window locks from the start on its day and until the end on the
                    // following day. Cycle 3 with 22:00 to 06:00 locks Monday 23:00 and Tuesday
                    // 05:00 but not Monday 05:00.
                    if (currDayOfWeek == 1) {
                        if (currSecondOfDay >= bSecondOfDay) {
                            lockNet = true;
                        }
                    } else if ((currSecondOfDay <= eSecondOfDay) && (currDayOfWeek == 2)) {
                        lockNet = true;
                    }
                    break;
                case 4: // 在每周的星期二生效
                    if (currDayOfWeek == 2) {
                        if (currSecondOfDay >= bSecondOfDay) {
                            lockNet = true;
                        }
                    } else if ((currSecondOfDay <= eSecondOfDay) && (currDayOfWeek == 3)) {
                        lockNet = true;
                    }
                    break;
                case 5: // 在每周的星期三生效
                    if (currDayOfWeek == 3) {
                        if (currSecondOfDay >= bSecondOfDay) {
                            lockNet = true;
                        }
                    } else if ((currSecondOfDay <= eSecondOfDay) && (currDayOfWeek == 4)) {
                        lockNet = true;
                    }
                    break;
                case 6: // 在每周的星期四生效
                    if (currDayOfWeek == 4) {
                        if (currSecondOfDay >= bSecondOfDay) {
                            lockNet = true;
                        }
                    } else if ((currSecondOfDay <= eSecondOfDay) && (currDayOfWeek == 5)) {
                        lockNet = true;
                    }
                    break;
                case 7: // 在每周的星期五生效
                    if (currDayOfWeek == 5) {
                        if (currSecondOfDay >= bSecondOfDay) {
                            lockNet = true;
                        }
                    } else if ((currSecondOfDay <= eSecondOfDay) && (currDayOfWeek == 6)) {
                        lockNet = true;
                    }
                    break;
                case 8: // 在每周的星期六生效
                    if (currDayOfWeek == 6) {
                        if (currSecondOfDay >= bSecondOfDay) {
                            lockNet = true;
                        }
                    } else if ((currSecondOfDay <= eSecondOfDay) && (currDayOfWeek == 0)) {
                        lockNet = true;
                    }
                    break;
                case 9: // 在每周的星期日生效
                    if (currDayOfWeek == 0) {
                        if (currSecondOfDay >= bSecondOfDay) {
                            lockNet = true;
                        }
                    } else if ((currSecondOfDay <= eSecondOfDay) && (currDayOfWeek == 1)) {
                        lockNet = true;
                    }
                    break;
                // Any cycle other than 1 to 9 matches nothing and never locks.
                default:
                    break;
            }
        } else { // 当天内结束
            switch (cycle) {
                case 1: // 每天
                    // Both ends are inclusive. For 08:00 to 17:00 the lock covers seconds 28800
                    // through 61200, so 17:00:00 still locks and 17:00:01 does not.
                    if (currSecondOfDay >= bSecondOfDay && currSecondOfDay <= eSecondOfDay) {
                        lockNet = true;
                    }
                    break;
                case 2: // 工作日（周一至周五）生效
                    // Days 1 to 5 are Monday to Friday in this numbering.
                    if (currDayOfWeek >= 1 && currDayOfWeek <= 5
                            && currSecondOfDay >= bSecondOfDay && currSecondOfDay <= eSecondOfDay) {
                        lockNet = true;
                    }
                    break;
                case 3: // 在每周的星期一生效
                    if (currDayOfWeek == 1 && currSecondOfDay >= bSecondOfDay
                            && currSecondOfDay <= eSecondOfDay) {
                        lockNet = true;
                    }
                    break;
                case 4: // 在每周的星期二生效
                    if (currDayOfWeek == 2 && currSecondOfDay >= bSecondOfDay
                            && currSecondOfDay <= eSecondOfDay) {
                        lockNet = true;
                    }
                    break;
                case 5: // 在每周的星期三生效
                    if (currDayOfWeek == 3 && currSecondOfDay >= bSecondOfDay
                            && currSecondOfDay <= eSecondOfDay) {
                        lockNet = true;
                    }
                    break;
                case 6: // 在每周的星期四生效
                    if (currDayOfWeek == 4 && currSecondOfDay >= bSecondOfDay
                            && currSecondOfDay <= eSecondOfDay) {
                        lockNet = true;
                    }
                    break;
                case 7: // 在每周的星期五生效
                    if (currDayOfWeek == 5 && currSecondOfDay >= bSecondOfDay
                            && currSecondOfDay <= eSecondOfDay) {
                        lockNet = true;
                    }
                    break;
                case 8: // 在每周的星期六生效
                    if (currDayOfWeek == 6 && currSecondOfDay >= bSecondOfDay
                            && currSecondOfDay <= eSecondOfDay) {
                        lockNet = true;
                    }
                    break;
                case 9: // 在每周的星期日生效
                    if (currDayOfWeek == 0 && currSecondOfDay >= bSecondOfDay
                            && currSecondOfDay <= eSecondOfDay) {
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
