/*
 * Declares the app's backend calls as Retrofit POST endpoints; each method returns a Call that the
 * caller executes or enqueues, and the response body is converted into the named response class.
 * Methods marked FormUrlEncoded send their Field parameters as key=value form pairs, Body methods
 * send one request object serialized by the configured converter, and methods with neither send an
 * empty POST. Paths are relative and resolve against the base URL of the Retrofit instance that
 * builds this interface. Retrofit drops a Field whose value is null.
 */
package com.alnovel.android;

import com.alnovel.android.Networking.Response.AddExpense;
import com.alnovel.android.Networking.Response.AddExpensesFriend;
import com.alnovel.android.Networking.Response.AppInit;
import com.alnovel.android.Networking.Response.CheckDeviceRegstdRes;
import com.alnovel.android.Networking.Response.GetCountryFromTimezone;
import com.alnovel.android.Networking.Response.GetExpensesFriends;
import com.alnovel.android.Networking.Response.GetExpensesSettl;
import com.alnovel.android.Networking.Response.GetFriendsNames;
import com.alnovel.android.Networking.Response.GetMembershipPlans;
import com.alnovel.android.Networking.Response.GetPersExpIcons;
import com.alnovel.android.Networking.Response.GetPersExpense;
import com.alnovel.android.Networking.Response.RefProgStatus;
import com.alnovel.android.Networking.Response.UpdExpenseSettleObjRes;
import com.alnovel.android.Networking.Response.checkPayment;
import com.alnovel.android.Networking.models.AddExpenseReq;
import com.alnovel.android.Networking.models.AddPersExpenseReq;
import com.alnovel.android.Networking.models.AddSettlement;
import com.alnovel.android.Networking.models.ExpenseDataReq;
import com.alnovel.android.Networking.models.Get_RefCode;
import com.alnovel.android.Networking.models.UserUpdDevice;

import java.util.ArrayList;
import java.util.Map;

import models.Forgot_Pass_Change;
import models.Forgot_Password;
import models.Login;
import models.Mob_Ver;
import models.mob_ver_otp;
import models.successMessTimeLimit;
import models.success_message;
import models.user_signup;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RetrofitInterface {
    /**
     * Form encoding needs at least one Field, which every FormUrlEncoded method here has; the wire
     * name is the annotation value, not the Java parameter name.
     */
    @FormUrlEncoded
    @POST("signup_mob_no_check")
    Call<success_message> post_Signup_Mob_No_Check(@Field("mobile_no") String mobNo);



    /**
     * Annotation order makes no difference to Retrofit.
     */
    @POST("mob_ver_resotp")
    @FormUrlEncoded
    Call<Mob_Ver> post_Mob_Ver_ResOtp(@Field("mobile_no") String mobNo);


    @FormUrlEncoded
    @POST("mob_ver")
    Call<Mob_Ver> post_Mob_Ver(@Field("mobile_no") String mobNo);


    /**
     * Sends the number and the entered OTP together as two form fields.
     */
    @FormUrlEncoded
    @POST("mob_ver_otp")
    Call<mob_ver_otp> post_Mob_Ver_Otp(@Field("mobile_no") String mobNo , @Field("otp") String otp);


    /**
     * Several wire names differ from the Java names: rootCheck is sent as "rootE", downloadedFrom
     * as "downlFr". The int fields are sent as decimal text, and a null String such as refBy
     * leaves its field out of the request.
     */
    @POST("signup")
    @FormUrlEncoded
    Call<user_signup>
    post_User_Signup(
            @Field("reg_id") String reg_id,
            @Field("mobile_no") String mobile_no,
            @Field("email_id") String email_id,
            @Field("user_name") String user_name,
            @Field("password") String password,
            @Field("emulatorRat") int emulatorRat,
            @Field("rootE") int rootCheck,
            @Field("downlFr") int downloadedFrom,
            @Field("mobVerToken") String mobVerToken,
            @Field("andrId") String andrId,
            @Field("refBy") String refBy,
            @Field("intentRefBy") String intentRefBy,
            @Field("locationCurrency") String locationCurrency,
            @Field("networkCountry") String networkCountry,
            @Field("timeZoneId") String timeZoneId

    );


    /**
     * Login posts the credentials together with reg_id, andrId and the locale fields, all as form
     * fields.
     */
    @POST("login")
    @FormUrlEncoded
    Call<Login>
    post_Login(
            @Field("mobile_no") String mobile_no,
            @Field("password")String password,
            @Field("reg_id") String reg_id,
            @Field("andrId") String andrId,
            @Field("locationCurrency") String locationCurrency ,
            @Field("networkCountry") String networkCountry,
            @Field("timeZoneId") String timeZoneId
            );


    @POST("forgot_password")
    @FormUrlEncoded
    Call<Forgot_Password>
    post_Forgot_Password(
            @Field("mobile_no") String mobile_no
    );


    /**
     * The parameter mob is sent under the wire name "mobile_no".
     */
    @POST("forgot_password_change")
    @FormUrlEncoded
    Call<Forgot_Pass_Change>
    post_Forgot_Change_Password(
            @Field("new_pass") String new_pass ,
            @Field("mobile_no") String mob ,
            @Field("otp") String otp
    );

    /**
     * Unlike forgot_password_change, this form has no mobile number or OTP, only the new and old
     * passwords.
     */
    @FormUrlEncoded
    @POST("user_change_password")
    Call<Forgot_Pass_Change>
    post_User_Change_Password(
            @Field("new_pass") String new_pass ,
            @Field("old_pass") String old_pass
    );


    /**
     * The parameter fcmTkn is sent under the wire name "reg_id", paired with andrId.
     */
    @FormUrlEncoded
    @POST("app_register_ids")
    Call<success_message> post_App_Register_Ids(
            @Field("reg_id") String fcmTkn,
            @Field("andrId") String andrId
    );




    /**
     * Latitude and longitude travel as strings, so their number format is whatever the caller
     * passes.
     */
    @FormUrlEncoded
    @POST("user_upd_loc")
    Call<success_message> post_User_Upd_Loc(@Field("lat") String lat , @Field("lon") String
            lon);


    @FormUrlEncoded
    @POST("user_change_dob")
    Call<success_message> post_Change_Birthday(
            @Field("new_dob") String new_dob
    );


    /**
     * Sends both the old and the new reg id, plus andrId.
     */
    @FormUrlEncoded
    @POST("app_update_reg_ids")
    Call<success_message> post_App_Update_Reg_Ids(
            @Field("old_reg_id") String old_reg_id,
            @Field("new_reg_id") String new_reg_id,
            @Field("andrId") String andrId
    );


    @FormUrlEncoded
    @POST("user_logout")
    Call<success_message> post_Logout(
            @Field("reg_id") String fcmTkn
    );

    @FormUrlEncoded
    @POST("user_feedback")
    Call<success_message> post_User_Feedback(
            @Field("feedback") String feedbk
    );

    @FormUrlEncoded
    @POST("user_change_gender")
    Call<success_message> post_Change_Gender(@Field("gender") int gender);


    /**
     * No FormUrlEncoded here: a form-encoded method with no fields would be rejected by Retrofit,
     * so field-less calls are plain POSTs.
     */
    @POST("get_refcode")
    Call<Get_RefCode> post_Get_RefCode();


    @FormUrlEncoded
    @POST("check_device_regstd")
    Call<CheckDeviceRegstdRes> post_Check_Device_Regstd(
            @Field("andrId") String andrId
    );

    @POST("get_membership_plans")
    Call<GetMembershipPlans> post_Get_MemberShip_Plans();



    @POST("ref_prog_status")
    Call<RefProgStatus> post_RefProgStatus();

    /**
     * Sends the referral id and transaction id as "refid" and "tranid".
     */
    @FormUrlEncoded
    @POST("pay_refid")
    Call<success_message> post_Pay_Refid(
            @Field("refid") String refId,
            @Field("tranid") String tranId
    );


    /**
     * The path contains a slash, so it resolves to an "app" segment under the base URL.
     */
    @POST("app/init")
    @FormUrlEncoded
    Call<AppInit> post_App_Init(
            @Field("appOpen") int appOpen
    );


    /**
     * Each map entry becomes one form field, with its value converted to a string; Retrofit
     * rejects null keys or values in a FieldMap.
     */
    @FormUrlEncoded
    @POST("track_events")
    Call<success_message> post_Track_Events(
            @FieldMap Map<String, Object> trackMap
    );

    @FormUrlEncoded
    @POST("app_vers_upd")
    Call<success_message> post_AppVersUpd(
            @Field("old_vers") String old_vers
    );


    /**
     * A Body request cannot also be form-encoded, so the whole UserUpdDevice object is serialized
     * by the converter.
     */
    @POST("user_upd_device")
    Call<success_message> post_User_Upd_Device(
            @Body UserUpdDevice userUpdDevice
    );

    @POST("get_persexp_icons")
    Call<GetPersExpIcons> post_Get_Persexp_Icons();



    /**
     * The expense is sent as one serialized AddExpenseReq object rather than as form fields.
     */
    @POST("add_expense")
    Call<AddExpense> post_Add_Expense(
            @Body AddExpenseReq add_exp_data
    );


    /**
     * A list Field repeats the key once per element: a list of "111" and "222" sends
     * mobno_arr[]=111&mobno_arr[]=222, with the brackets percent-encoded in the name.
     */
    @FormUrlEncoded
    @POST("get_friends_names")
    Call<GetFriendsNames> post_Get_Friends_Names(
            @Field("mobno_arr[]") ArrayList<String> mobno_arr

    );

    @POST("get_expenses_friends")
    Call<GetExpensesFriends> post_Get_Expenses_Friends();

    /**
     * The parameter nick is sent under the wire name "nickN".
     */
    @FormUrlEncoded
    @POST("add_expenses_friend")
    Call<AddExpensesFriend> post_Add_Expenses_Friend(
            @Field("mobile_no") String mobileNo,
            @Field("nickN") String nick
    );


    /**
     * The parameter debugLocaleId is sent under the wire name "timeZoneId".
     */
    @FormUrlEncoded
    @POST("get_country_from_timezone")
    Call<GetCountryFromTimezone> post_Get_Country_From_Timezone(
            @Field("timeZoneId") String debugLocaleId
    );

    /**
     * No parameters, so the call is a plain POST with an empty body.
     */
    @POST("email_sendotp")
    Call<successMessTimeLimit> post_Email_SendOtp();

    @POST("email_resotp")
    Call<successMessTimeLimit> post_Email_ResOtp();


    /**
     * Resends the OTP for a password reset, keyed by mobile number.
     */
    @FormUrlEncoded
    @POST("for_pass_resotp")
    Call<successMessTimeLimit> post_For_Pass_ResOtp(
            @Field("mobile_no") String mobileNo
    );

    @POST("get_pers_expense")
    Call<GetPersExpense> post_Get_Pers_Expense();

    @POST("add_pers_expense")
    Call<success_message> post_Add_Pers_Expense(
            @Body AddPersExpenseReq add_pers_exp_data
    );

    /**
     * Amount and date travel as strings, so their format is whatever the caller passes.
     */
    @FormUrlEncoded
    @POST("update_pers_expense")
    Call<success_message> post_Update_Pers_Expense(
            @Field("uid") String uid,
            @Field("currencyCode") String currencyCode,
            @Field("cat") String cat,
            @Field("amount") String amount,
            @Field("desc") String desc,
            @Field("dateAt") String dateAt
    );


    @FormUrlEncoded
    @POST("del_pers_expense")
    Call<success_message> post_Del_Pers_Expense(
            @Field("uid") String uid
    );

    @POST("get_expenses_settl")
    Call<GetExpensesSettl> post_Get_Expenses_Settl();


    /**
     * Returns UpdExpenseSettleObjRes, the same type as update_settlement and update_expense, so
     * one handler can read all three.
     */
    @FormUrlEncoded
    @POST("del_expenses_settl")
    Call<UpdExpenseSettleObjRes> post_Del_Expenses_Settl(
            @Field("uid") String uid
    );


    /**
     * Returns GetExpensesSettl like post_Get_Expenses_Settl, so the same parsing serves both;
     * lastUpdatedTs is sent as a string.
     */
    @FormUrlEncoded
    @POST("refresh_expenses_settl")
    Call<GetExpensesSettl> post_Refresh_Expenses_Settl(
            @Field("lastUpdatedTs") String lastUpdatedTs
    );

    @FormUrlEncoded
    @POST("update_settlement")
    Call<UpdExpenseSettleObjRes> post_Update_Settlement(
            @Field("uid") String uid,
            @Field("currencyCode") String currencyCode,
            @Field("to") String to,
            @Field("by") String by,
            @Field("amount") String amount,
            @Field("desc") String desc
    );

    /**
     * The update is sent as one serialized ExpenseDataReq object rather than as form fields.
     */
    @POST("update_expense")
    Call<UpdExpenseSettleObjRes> post_Update_Expense(
            @Body ExpenseDataReq add_exp_data
    );

    @POST("add_settlement")
    Call<success_message> post_Add_Settlement(
            @Body AddSettlement add_settl_data
    );

    /**
     * from and transMapped are ints, sent as decimal text next to the string fields.
     */
    @FormUrlEncoded
    @POST("check_payment")
    Call<checkPayment> post_Check_Payment(
            @Field("purchaseToken") String purchaseToken,
            @Field("mappedTranid") String mappedTranid,
            @Field("membershipPlanId") String membershipPlanId,
            @Field("from") int from,
            @Field("transMapped") int transMapped
    );

    @FormUrlEncoded
    @POST("map_trans")
    Call<success_message> post_Map_Trans(
            @Field("mappedTranid") String mappedTranid
    );

    /**
     * Sends the token and planId as form fields.
     */
    @FormUrlEncoded
    @POST("cancel_subs")
    Call<success_message> post_Cancel_Subs(
            @Field("token") String token,
            @Field("planId") String planId
    );

}
