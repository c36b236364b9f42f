/*
 * Does per-tick run bookkeeping through run(). While GVariable.isRunning is set, run() checks the
 * end condition for the current MODE, updates chartIndex and mRunProgress, advances runTime
 * through countData, and notifies the UpdateData listener. Targets, stopTime and the plan lists
 * are static and must be set with the static setters before a run. clearData resets them together
 * with the shared GVariable counters. Modes 5 and 6 step through a queue of PlanStep entries, each
 * lasting its time times 60 ticks.
 */
package com.zalvavex.phone.run.task;

import android.content.Context;

import com.zalvavex.phone.run.bean.PlanStep;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.util.BleUtil;
import com.zalvavex.phone.run.util.HLog;

import java.util.ArrayList;
import java.util.LinkedList;

public class RefreshDataTask {
    private final String TAG = getClass().getSimpleName();
    public static boolean isFree = true;
    /**
     * Chooses the branch in run(): 0 ends on chart index, 1 on distance, 2 on time, 3 on heat, 5
     * and 6 on the plan queue; any other value only counts data.
     */
    public static int MODE = 0;
    /**
     * Targets for modes 1 to 3; modes 1 and 2 divide by them as integers, so they must be non-zero
     * before run() is called in that mode.
     */
    private static int TOTAL_DISTANCE = 0;
    private static int TOTAL_TIME = 0;
    private static int TOTAL_HEAT = 0;
    /**
     * Progress in thousandths; the value 1000 together with isRunning false is what makes run()
     * call runEnd.
     */
    private static int mRunProgress = 0;
    /**
     * Ticks left in the current plan step; STEP_TIME holds that step's full length in ticks.
     */
    public static int stepLeftTime = 0;
    private static int stepSpeed = 0;
    private static int stepSlope = 0;
    public static int STEP_TIME = 0;
    /**
     * Running sum of the minutes of steps taken from the queue; a step's speed and slope are
     * applied only once this sum exceeds stopTime.
     */
    private static int stepRunedTime = 0;
    private static int stopTime = 0;
    /**
     * mRunList keeps the whole plan for chart indices, and mRunLinkedList is the queue that run()
     * consumes.
     */
    private static ArrayList<PlanStep> mRunList = new ArrayList<PlanStep>();
    private static LinkedList<PlanStep> mRunLinkedList = new LinkedList<PlanStep>();
    public Context context;
    private UpdateData mUpdateData;

    public RefreshDataTask(Context context) {
        this.context = context;

    }

    public void setUpdateData(UpdateData updateData) {
        this.mUpdateData = updateData;
    }

    public UpdateData getUpdateData() {
        return mUpdateData;
    }

    public void run() {
        // While stopped, only taskPeriod is called.
        if (GVariable.isRunning) {
            if (GVariable.faultCode != 0) {
                HLog.e(TAG, "MODE", MODE + "--faultCode=" + GVariable.faultCode);
            }
            switch (MODE) {
                case 0:
                    // The chart index steps once every 450 ticks, so runTime 900 gives 2, and the
                    // run ends when the index equals MAX_CHART.
                    GVariable.chartIndex = GVariable.runTime / 450;
                    if (GVariable.chartIndex == GVariable.MAX_CHART) {
                        GVariable.isRunning = false;
                        GVariable.runState = 160;
                        mRunProgress = 1000;

                    }

                    break;
                case 1:
                    // Clamping to the target makes the final progress exactly 1000.
                    if ((int) GVariable.runDistance >= TOTAL_DISTANCE) {
                        GVariable.runDistance = TOTAL_DISTANCE;
                        GVariable.isRunning = false;
                        GVariable.runState = 160;
                    }
                    // For example, 1500 of a 3000 target gives progress 500 and chart index 500/83
                    // = 6.
                    mRunProgress = (int) GVariable.runDistance * 1000 / TOTAL_DISTANCE;
                    GVariable.chartIndex = mRunProgress / 83;

                    break;
                case 2:
                    if (GVariable.runTime >= TOTAL_TIME) {
                        GVariable.runTime = TOTAL_TIME;
                        GVariable.isRunning = false;
                        GVariable.runState = 160;
                    }
                    mRunProgress = GVariable.runTime * 1000 / TOTAL_TIME;
                    GVariable.chartIndex = mRunProgress / 83;

                    break;
                case 3:
                    if (GVariable.runHeat >= TOTAL_HEAT) {
                        GVariable.runHeat = TOTAL_HEAT;
                        GVariable.isRunning = false;
                        GVariable.runState = 160;
                    }
                    // Computed in double and then truncated, unlike the integer ratios of modes 1
                    // and 2.
                    mRunProgress = (int) (GVariable.runHeat * 1000.0 / TOTAL_HEAT);
                    GVariable.chartIndex = mRunProgress / 83;

                    break;
                case 5:
                    // Counts down the current step; only when it reaches zero is the queue read.
                    if (stepLeftTime > 0) {
                        stepLeftTime--;
                    } else if (mRunLinkedList.size() > 0) {
                        int listSize = mRunLinkedList.size();
                        // Steps are removed one at a time, and those whose cumulative minutes stay
                        // within stopTime are skipped without being applied. With stopTime 5 and
                        // steps of 3, 4 and 2 minutes, the 3 is skipped (sum 3), the 4 is applied
                        // (sum 7), its countdown becomes 239 and the loop stops.
                        for (int i = 0; i < listSize; i++) {
                            PlanStep mPlanStep = mRunLinkedList.remove();

                            stepLeftTime = mPlanStep.getTime() * 60;

                            // A non-positive speed or a negative slope keeps the previous step's
                            // value.
                            if (mPlanStep.getSpeed() > 0) {
                                stepSpeed = mPlanStep.getSpeed();
                            }
                            if (mPlanStep.getSlope() >= 0) {
                                stepSlope = mPlanStep.getSlope();
                            }

                            STEP_TIME = mPlanStep.getTime() * 60;
                            stepRunedTime = stepRunedTime + mPlanStep.getTime();
                            if (stepRunedTime > stopTime) {
                                GVariable.slope = stepSlope;
                                GVariable.speed = stepSpeed;
                                if (GVariable.isXieYiTwo) {
                                    // 发送速度
                                    byte sendSpeed = (byte) GVariable.speed;
                                    // isRunning is true inside run()'s running block, so only a
                                    // fault zeroes the speed here.
                                    if (!GVariable.isRunning || GVariable.faultCode != 0) {
                                        sendSpeed = 0;
                                    }
                                    byte check = 0;
                                    // The check byte is sendSpeed XOR 0xA9; speed 10 gives
                                    // 0x0A^0xA9 = 0xA3.
                                    check = (byte) (sendSpeed ^ 0xA9);
                                    byte[] strvalue = {(byte) 0xA9, (byte) 0x01, (byte) 0x01, (sendSpeed), (check)};
                                    if (GVariable.bluetoothLeService != null) {
                                        GVariable.bluetoothLeService.WriteValue(strvalue);
                                    }
                                }
                                // Index of the step just applied within the full plan; a 5-step
                                // plan with 3 left gives 1.
                                GVariable.chartIndex = mRunList.size() - mRunLinkedList.size() - 1;
                                // Taking the first tick here makes the step last exactly time*60
                                // ticks. This break leaves only the for loop. A zero-minute step
                                // does not break, so the loop moves on to the next step.
                                if (stepLeftTime > 0) {
                                    stepLeftTime--;
                                    break;

                                }
                            }

                        }
                    } else {
                        // With the queue empty and the countdown at zero the plan is done;
                        // progress 1000 makes the listener's runEnd fire below.
                        GVariable.chartIndex = mRunList.size();
                        mRunProgress = 1000;
                        GVariable.isRunning = false;
                        GVariable.runState = 160;
                    }

                    break;
                // Same logic as case 5.
                case 6:
                    if (stepLeftTime > 0) {
                        stepLeftTime--;
                    } else if (mRunLinkedList.size() > 0) {
                        int listSize = mRunLinkedList.size();
                        for (int i = 0; i < listSize; i++) {
                            PlanStep mPlanStep = mRunLinkedList.remove();

                            stepLeftTime = mPlanStep.getTime() * 60;

                            if (mPlanStep.getSpeed() > 0) {
                                stepSpeed = mPlanStep.getSpeed();
                            }
                            if (mPlanStep.getSlope() >= 0) {
                                stepSlope = mPlanStep.getSlope();
                            }

                            STEP_TIME = mPlanStep.getTime() * 60;
                            stepRunedTime = stepRunedTime + mPlanStep.getTime();
                            if (stepRunedTime > stopTime) {
                                GVariable.slope = stepSlope;
                                GVariable.speed = stepSpeed;
                                if (GVariable.isXieYiTwo) {
                                    // 发送速度
                                    byte sendSpeed = (byte) GVariable.speed;
                                    if (!GVariable.isRunning || GVariable.faultCode != 0) {
                                        sendSpeed = 0;
                                    }
                                    byte check = 0;
                                    check = (byte) (sendSpeed ^ 0xA9);
                                    byte[] strvalue = {(byte) 0xA9, (byte) 0x01, (byte) 0x01, (sendSpeed), (check)};
                                    if (GVariable.bluetoothLeService != null) {
                                        GVariable.bluetoothLeService.WriteValue(strvalue);
                                    }
                                }
                                GVariable.chartIndex = mRunList.size() - mRunLinkedList.size() - 1;
                                if (stepLeftTime > 0) {
                                    stepLeftTime--;
                                    break;

                                }
                            }

                        }
                    } else {
                        GVariable.chartIndex = mRunList.size();
                        mRunProgress = 1000;
                        GVariable.isRunning = false;
                        GVariable.runState = 160;
                    }

                    break;

            }
            // This runs after the mode check, so on the tick a target is reached isRunning is
            // already false and the counters do not advance.
            countData();
            if (mUpdateData != null) {
                mUpdateData.baseData();
                // Later ticks skip this block because isRunning is false, so runEnd fires once per
                // finish.
                if (!GVariable.isRunning && mRunProgress == 1000) {
                    mUpdateData.runEnd();

                }
            }
        }
        // Called on every tick, whether running or not.
        if (mUpdateData != null) {
            mUpdateData.taskPeriod();
        }

    }

    /**
     * 统计数据
     */
    private void countData() {
        // runTime counts calls of run() while running, so TOTAL_TIME and mode 0's divisor of 450
        // are in these ticks.
        if (GVariable.isRunning) {
            // 跑动时间
            GVariable.runTime = GVariable.runTime + 1;

            BleUtil.countDistance();
            BleUtil.countCalorie();

        }
    }

    // 跑步计划的运动列表
    public static void setRunList(ArrayList<PlanStep> runList) {
        // Both lists get copies of the caller's elements; the queue is consumed while mRunList
        // keeps the full length.
        mRunList.clear();
        mRunLinkedList.clear();
        mRunList.addAll(runList);
        mRunLinkedList.addAll(runList);
    }

    /**
     * Returns the live queue, so changes made by the caller alter the steps that run() will take.
     */
    public static LinkedList<PlanStep> getRunLinkedList() {
        return mRunLinkedList;
    }

    // 设置参数
    public static void setDistance(int distance) {
        TOTAL_DISTANCE = distance;
    }

    public static void setTime(int time) {
        TOTAL_TIME = time;
    }

    public static void setHeat(int heat) {
        TOTAL_HEAT = heat;
    }

    // 设置停止时间
    public static void setStopTime(int time) {

        stopTime = time;
    }

    /**
     * MODE, the targets and the plan lists are not cleared here; a consumed plan must be refilled
     * with setRunList.
     */
    public static void clearData() {
        GVariable.chartIndex = -1;
        GVariable.isRunning = false;
        GVariable.runState = 0;
        GVariable.runTime = 0;
        GVariable.runDistance = 0;
        GVariable.runHeat = 0;
        GVariable.speed = GVariable.MIN_SPEED;
        GVariable.slope = 0;
        stepLeftTime = 0;
        stepSpeed = 0;
        stepSlope = 0;
        stepRunedTime = 0;
        mRunProgress = 0;

        // isRunning was set false above, so the frame always carries speed 0 with check byte 0xA9.
        if (GVariable.isXieYiTwo) {
            // 发送速度
            byte sendSpeed = (byte) GVariable.speed;
            if (!GVariable.isRunning || GVariable.faultCode != 0) {
                sendSpeed = 0;
            }
            byte check = 0;
            check = (byte) (sendSpeed ^ 0xA9);
            byte[] strvalue = {(byte) 0xA9, (byte) 0x01, (byte) 0x01, (sendSpeed), (check)};
            if (GVariable.bluetoothLeService != null) {
                GVariable.bluetoothLeService.WriteValue(strvalue);
            }
        }
        setStopTime(0);
    }

    /**
     * baseData is called after each running tick, runEnd when a run finishes and taskPeriod every
     * tick; run() never calls addOil.
     */
    public interface UpdateData {
        void baseData();

        void taskPeriod();

        void runEnd();

        void addOil();


    }

}
