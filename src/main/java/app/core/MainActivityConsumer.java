package app.core;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import land.deepseek.app.MainActivity;

/**
 * Routes page messages: 0 LandNotify messages, 1 LandNative requests, 2 phone login, and any other
 * value history requests.
 */
public final class MainActivityConsumer implements BiConsumer {
    public final int action;
    public final MainActivity activity;

    public MainActivityConsumer(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        int action = this.action;
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 0:
                String message = (String) obj;
                Consumer consumer = (Consumer) obj2;
                mainActivity.handleNotifyMessage(message, consumer);
                return;
            case 1:
                String request = (String) obj;
                Consumer requestCallback = (Consumer) obj2;
                mainActivity.handleNativeRequest(request, requestCallback);
                return;
            case 2:
                String loginRequest = (String) obj;
                Consumer loginCallback = (Consumer) obj2;
                // When the login dialog is null, the request is dropped and loginCallback is never
                // called.
                PhoneLoginDialog phoneLoginDialog = mainActivity.phoneLoginDialog;
                if (phoneLoginDialog != null) {
                    phoneLoginDialog.start(loginRequest, loginCallback);
                }
                return;
            default:
                String chatRequest = (String) obj;
                Consumer chatCallback = (Consumer) obj2;
                // When the chat bridge is null, the request is dropped and chatCallback is never
                // called.
                ChatBridge chatBridge = mainActivity.chatBridge;
                if (chatBridge != null) {
                    chatBridge.handleRequest(chatRequest, chatCallback);
                }
                return;
        }
    }
}
