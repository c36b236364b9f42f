/*
 * Turns raw JSON reply strings from the server into objects the app uses. getJSON runs first: it
 * unwraps the reply's "result" object, shows any "error" text as a toast and returns null when
 * something fails. The other methods take that unwrapped object and copy named fields into beans.
 * The signed-in user goes into the shared UserSession, while plan lists, plan histories and weight
 * records come back as fresh lists. Missing fields fall back to the org.json defaults (an empty
 * string for optString, 0 for optInt, false for optBoolean), so most gaps give empty values rather
 * than errors.
 */
package com.zalvavex.phone.run.net;

import android.content.Context;
import android.text.TextUtils;

import com.zalvavex.phone.run.bean.PlanDetail;
import com.zalvavex.phone.run.bean.PlanStep;
import com.zalvavex.phone.run.bean.RunHistory;
import com.zalvavex.phone.run.bean.SportsPlan;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.bean.WeightInfo;
import com.zalvavex.phone.run.util.HLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiUtil {

    private static final String TAG = "ApiUtil";

    /**
     * Returns null when the string is empty, when it is not valid JSON, when the reply has no
     * "result" object, or when "error" holds text; only the last case shows a toast. For example
     * {"error":"","result":{...}} yields the inner object, while {"error":"Bad login"} shows that
     * text and yields null.
     */
    public static JSONObject getJSON(Context context, String json) {

        JSONObject result = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject response = new JSONObject(json);
                String error = response.optString("error");
                result = response.optJSONObject("result");
                // optString gives an empty string for a missing key and the text "null" for a JSON
                // null, so both count as no error.
                if (!TextUtils.isEmpty(error) && !error.equals("null")) {
                    HLog.toastShort(context, error);
                    return null;
                }
                if (result == null) {
                    return result;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static JSONObject getJSON(Context context, String json, String errorStr) {
        return getJSON(context, json);
    }

    /**
     * Replaces the shared UserSession with one built from result, copying every field as a string.
     * The static session ID is overwritten only when a non-empty sessionID is passed, so null or
     * an empty string keeps the ID from an earlier login. result must not be null.
     */
    public static void parserUserInfo(JSONObject result, String sessionID) {

        if (!TextUtils.isEmpty(sessionID)) {
            UserSession.sessionID = sessionID;
        }

        UserSession userSession = new UserSession();
        userSession.setHkToken(result.optString("msgToken"));
        userSession.setUserId(result.optString("id"));
        userSession.setNickName(result.optString("nickName"));
        userSession.setAge(result.optString("age"));
        userSession.setBirthday(result.optString("birthday"));
        userSession.setUserImg(result.optString("userImg"));
        userSession.setHeight(result.optString("height"));
        userSession.setWeight(result.optString("weight"));
        userSession.setGender(result.optString("gender"));
        userSession.setCity(result.optString("city"));
        userSession.setWaistline(result.optString("waistline"));
        userSession.setHipline(result.optString("hipline"));
        userSession.setTargetWeight(result.optString("targetWeight"));
        userSession.setTime(result.optString("time"));
        userSession.setDistance(result.optString("distance"));
        userSession.setCalorie(result.optString("calorie"));
        userSession.setBmi(result.optString("bmi"));
        userSession.setUserRank(result.optString("userRank"));
        userSession.setPassword(result.optString("password"));
        // The phone number is read from the "username" key.
        userSession.setPhone(result.optString("username"));
        userSession.setUserSignature(result.optString("userSignature"));
        UserSession.setSession(userSession);
        HLog.e(TAG, "parserUserInfo", "userSignature=" + UserSession.getSession().getUserSignature());
    }

    /**
     * Builds one SportsPlan per entry of "listPlan", in array order; a null result or a missing
     * array gives an empty list. An entry that carries a "playTreadmill" object gets a PlanDetail,
     * whose steps come from its "detailPlayTreadmills" array.
     */
    public static ArrayList<SportsPlan> analysisPlanList(JSONObject result) {

        ArrayList<SportsPlan> list = new ArrayList<>();
        if (result != null) {
            JSONArray listPlan = result.optJSONArray("listPlan");
            if (listPlan != null) {
                for (int i = 0; i < listPlan.length(); i++) {
                    SportsPlan plan = new SportsPlan();
                    JSONObject jsonObject = listPlan.optJSONObject(i);
                    plan.setId(jsonObject.optString("id"));
                    plan.setName(jsonObject.optString("name"));
                    plan.setTime(jsonObject.optString("time"));
                    plan.setDistance(jsonObject.optString("distance"));
                    plan.setCalorie(jsonObject.optString("calorie"));
                    plan.setEffect(jsonObject.optString("effect"));
                    plan.setUserNumber(jsonObject.optInt("userNumber"));
                    plan.setUrl(jsonObject.optString("titleImg"));
                    plan.setDays(jsonObject.optInt("days"));
                    JSONObject playTreadmill = jsonObject.optJSONObject("playTreadmill");
                    if (playTreadmill != null) {
                        PlanDetail detail = new PlanDetail();
                        // The detail's id comes from the enclosing plan entry, not from
                        // playTreadmill.
                        detail.setId(jsonObject.optString("id"));
                        detail.setTitle(playTreadmill.optString("title"));
                        detail.setPlanTitle(playTreadmill.optString("planTitle"));
                        detail.setCaloriePercent(playTreadmill.optString("caloriePercent"));
                        detail.setConsumeCalorie(playTreadmill.optString("consumeCalorie"));
                        detail.setAllCalorie(playTreadmill.optString("allCalorie"));
                        detail.setStopTime(playTreadmill.optString("stopTime"));
                        detail.setStopDistance(playTreadmill.optString("stopDistance"));
                        detail.setStopCalorie(playTreadmill.optString("stopCalorie"));
                        detail.setPlanTime(playTreadmill.optString("planTime"));
                        detail.setPlanDistance(playTreadmill.optString("planDistance"));
                        detail.setPlanCalorie(playTreadmill.optString("planCalorie"));
                        detail.setAllDays(playTreadmill.optString("allDays"));
                        detail.setAvgTime(playTreadmill.optString("avgTime"));
                        detail.setDifficulty(playTreadmill.optString("difficulty"));
                        detail.setUserNumber(playTreadmill.optInt("userNumber"));
                        detail.setDay(playTreadmill.optInt("day"));

                        JSONArray detailPlayTreadmills = playTreadmill.optJSONArray("detailPlayTreadmills");
                        if (detailPlayTreadmills != null) {
                            for (int j = 0; j < detailPlayTreadmills.length(); j++) {
                                JSONObject stepJSON = detailPlayTreadmills.optJSONObject(j);
                                PlanStep step = new PlanStep();
                                // Step values arrive as strings. parseInt and parseFloat throw
                                // NumberFormatException when a value is missing or not a number,
                                // and nothing here catches it, so one bad step aborts the whole
                                // list.
                                step.setTime(Integer.parseInt(stepJSON.optString("time")));
                                step.setSlope(Integer.parseInt(stepJSON.optString("slope")));
                                // Speed is stored as an integer in tenths, so "6.5" becomes 65;
                                // the cast truncates, so "6.55" also becomes 65.
                                step.setSpeed((int) (Float.parseFloat(stepJSON.optString("speed")) * 10));
                                detail.getPlanList().add(step);
                            }
                        }
                        plan.setPlanDetail(detail);
                    }
                    list.add(plan);
                }
            }
        }
        return list;
    }

    /**
     * Converts each entry of "detailPlans" into a RunHistory, in array order; a null result or a
     * missing array gives an empty list. The server's "calorie" value goes into the heat field,
     * and "isRun" and "isComplete" are false when absent.
     */
    public static ArrayList<RunHistory> analysisPlanDetail(JSONObject result) {

        ArrayList<RunHistory> list = new ArrayList<>();
        if (result != null) {
            JSONArray detailPlans = result.optJSONArray("detailPlans");
            if (detailPlans != null) {
                for (int i = 0; i < detailPlans.length(); i++) {
                    JSONObject jsonObject = detailPlans.optJSONObject(i);
                    RunHistory history = new RunHistory();
                    history.setId(jsonObject.optInt("id"));
                    history.setTitle(jsonObject.optString("title"));
                    history.setTime(jsonObject.optString("time"));
                    history.setDistance(jsonObject.optString("distance"));
                    history.setHeat(jsonObject.optString("calorie"));
                    history.setRun(jsonObject.optBoolean("isRun"));
                    history.setComplete(jsonObject.optBoolean("isComplete"));
                    list.add(history);
                }
            }
        }
        return list;
    }

    /**
     * Converts each entry of "listRecordWeight" into a WeightInfo, keeping id, time, date and
     * weight as strings; a null result or a missing array gives an empty list.
     */
    public static ArrayList<WeightInfo> analysisListRecordWeight(JSONObject result) {

        ArrayList<WeightInfo> list = new ArrayList<>();
        if (result != null) {
            JSONArray listRecordWeight = result.optJSONArray("listRecordWeight");
            if (listRecordWeight != null) {
                for (int i = 0; i < listRecordWeight.length(); i++) {
                    JSONObject jsonObject = listRecordWeight.optJSONObject(i);
                    WeightInfo weightInfo = new WeightInfo();
                    weightInfo.setId(jsonObject.optString("id"));
                    weightInfo.setTime(jsonObject.optString("time"));
                    weightInfo.setDate(jsonObject.optString("date"));
                    weightInfo.setWeight(jsonObject.optString("weight"));
                    list.add(weightInfo);
                }
            }
        }
        return list;
    }
}
