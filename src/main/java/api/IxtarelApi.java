/*
 * Declares the HTTP endpoints of a survey, offer and claim service as a Retrofit interface.
 * Retrofit builds the implementation and resolves each relative path against its base URL. Each
 * method returns an unexecuted Call that the caller runs with execute() or enqueue(). Most
 * endpoints send api_key and api_secret as query parameters, and most of those also send a sub_id.
 * Two endpoints instead take a full address through @Url.
 */
package api;

import com.ixtarel.sdk.entities.ClaimForm;
import com.ixtarel.sdk.entities.ClaimResponse;
import com.ixtarel.sdk.entities.ExternalIpResponse;
import com.ixtarel.sdk.entities.IxtarelClaim;
import com.ixtarel.sdk.entities.IxtarelClick;
import com.ixtarel.sdk.entities.IxtarelOffer;
import com.ixtarel.sdk.entities.IxtarelPendingClaim;
import com.ixtarel.sdk.entities.IxtarelSurvey;
import com.ixtarel.sdk.entities.IxtarelSurveysProvider;
import com.ixtarel.sdk.entities.IxtarelUser;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface IxtarelApi {
    @GET("surveys/users")
    Call<IxtarelUser> fetchUser(
            @Query("api_key") String apiKey,
            @Query("api_secret") String apiSecret,
            @Query("sub_id") String subId
    );

    @GET("claims/credited")
    Call<IxtarelClaim[]> fetchCreditedClaims(
            @Query("api_key") String apiKey,
            @Query("api_secret") String apiSecret,
            @Query("sub_id") String subId
    );

    @GET("surveys/prv/list")
    Call<IxtarelSurveysProvider[]> fetchSurveyProviders(
            @Query("api_key") String apiKey,
            @Query("api_secret") String apiSecret
    );

    @GET("claims/pending")
    Call<IxtarelPendingClaim[]> fetchPendingClaims(
            @Query("api_key") String apiKey,
            @Query("api_secret") String apiSecret,
            @Query("sub_id") String subId
    );

    @GET("offers")
    Call<IxtarelOffer[]> fetchOffers(
            @Query("api_key") String apiKey,
            @Query("api_secret") String apiSecret,
            @Query("sub_id") String subId,
            @Query("age") String age,
            @Query("category") String category,
            @Query("ip") String deviceIp,
            @Query("device") String deviceType,
            @Query("og") String offerGroup
    );

    /**
     * is_mobile is a primitive boolean, so it is always sent as true or false, unlike the String
     * parameters, which vanish when null.
     */
    @GET("surveys/prv")
    Call<IxtarelSurvey[]> fetchSurveys(
            @Query("api_key") String key,
            @Query("api_secret") String secret,
            @Query("provider_key") String providerKey,
            @Query("sub_id") String subId,
            @Query("ip") String ip,
            @Query("is_mobile") boolean isMobile,
            @Query("og") String offerGroup
    );

    @GET
    Call<ExternalIpResponse> fetchExternalIp(@Url String url);

    /**
     * Sends the map as an application/x-www-form-urlencoded body to the given URL. Retrofit
     * rejects a null key or value in the map when it builds the request.
     */
    @FormUrlEncoded
    @POST
    Call<String> postForm(
            @Url String fullUrl,
            @FieldMap Map<String, String> fields
    );

    @GET("claims/clicks")
    Call<IxtarelClick[]> fetchClickedClaims(
            @Query("api_key") String apiKey,
            @Query("api_secret") String secret,
            @Query("sub_id") String subId
    );

    /**
     * The form travels in the request body through the Retrofit converter, while the credentials
     * and sub_id stay in the query string.
     */
    @POST("claims")
    Call<ClaimResponse> submitClaim(
            @Query("api_key") String apiKey,
            @Query("api_secret") String secret,
            @Query("sub_id") String subId,
            @Body ClaimForm form
    );
}
