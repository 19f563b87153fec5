/*
 * Sends text messages through the Nexmo client library, using API credentials and a sender name
 * read once from the configuration. Phone numbers are normalized to an international form with
 * prefix 33 before submission. Failures are logged rather than thrown.
 */
package fr.brivevio.kitchen.services;

import com.nexmo.client.NexmoClient;
import com.nexmo.client.sms.SmsSubmissionResponse;
import com.nexmo.client.sms.SmsSubmissionResponseMessage;
import com.nexmo.client.sms.messages.TextMessage;

import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.sentry.LogToFile;

public class SmsService {
    
    private static SmsService m_instance = null;
    private String API_KEY;
    private String API_SECRET;
    private final String MESSAGE_FROM;
    private final String PREFIX = "33";
    
    private SmsService(AppConfig appConfig){
        API_KEY = appConfig.getSmsApiKey();
        API_SECRET = appConfig.getSmsApiSecret();
        // Falls back to a fixed sender name when the restaurant name is null or empty.
        MESSAGE_FROM = appConfig.getRestaurantName()!=null && !appConfig.getRestaurantName().isEmpty()?appConfig.getRestaurantName():"Procaisse";
    }
    
    /**
     * The first call must pass a non-null config, since the constructor calls its getters; later
     * arguments are ignored.
     */
    public static SmsService getInstance(AppConfig appConfig){
        if(m_instance == null){
            m_instance = new SmsService(appConfig);
        }
        return m_instance;
    }
    
    /**
     * Drops a leading plus, then returns numbers already starting with 33 unchanged. Otherwise a
     * 10-character number starting with 0 loses that 0, and 33 is prepended. For example,
     * "0123456789" becomes "33123456789", "+33123456789" becomes "33123456789" and "123" becomes
     * "33123". A null phone throws NullPointerException.
     */
    private String getPhoneWithPrefix(String phone) {
        if (phone.startsWith("+")) {
            phone = phone.substring(1);
        }
        if (!phone.startsWith(PREFIX)) {
            if (phone.length() == 10 && phone.startsWith("0")){
                phone = phone.substring(1);
            }
            StringBuilder phoneWithPrefix = new StringBuilder();
            phoneWithPrefix.append(PREFIX).append(phone);
            return phoneWithPrefix.toString();
        }
        return phone;
    }
    
    public void sendMessage(String phoneNumber, String message){
        // Does nothing, and raises no error, when the key or secret is null or empty.
        if (API_KEY!=null && !API_KEY.isEmpty() && API_SECRET!=null && !API_SECRET.isEmpty()){
            try{
                NexmoClient client = new NexmoClient.Builder().apiKey(API_KEY).apiSecret(API_SECRET).build();

                String phoneWithPrefix = getPhoneWithPrefix(phoneNumber);
                System.out.println("++++++++++++++ phoneWithPrefix : " + phoneWithPrefix);
                System.out.println("++++++++++++ message : " + message);
                TextMessage textMessage = new TextMessage(MESSAGE_FROM, phoneWithPrefix, message);

                // Any exception, including one from a null phone, is logged and swallowed; the
                // per-message responses are only printed, so the caller never learns that a
                // message was rejected.
                SmsSubmissionResponse response = client.getSmsClient().submitMessage(textMessage);
                
                for (SmsSubmissionResponseMessage responseMessage : response.getMessages()) {
                    System.out.println(responseMessage);
                }
            } catch (Exception ex){
                LogToFile.log("severe", ex.getMessage(), ex);
            }
        }
    }
    
}
