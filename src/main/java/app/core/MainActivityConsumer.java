/*
 * Sends a page message and its reply callback to one of four activity handlers, picked by the
 * action code fixed at construction, so one class can serve several bridge entry points.
 */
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
    public final void accept(Object rawMessage, Object rawCallback) {
        int action = this.action;
        MainActivity mainActivity = this.activity;
        // Both arguments are cast unchecked: rawMessage must be a String and rawCallback a
        // Consumer, or a ClassCastException is thrown.
        switch (action) {
            case 0:
                String message = (String) rawMessage;
                Consumer consumer = (Consumer) rawCallback;
                mainActivity.handleNotifyMessage(message, consumer);
                return;
            case 1:
                String request = (String) rawMessage;
                Consumer requestCallback = (Consumer) rawCallback;
                mainActivity.handleNativeRequest(request, requestCallback);
                return;
            case 2:
                String loginRequest = (String) rawMessage;
                Consumer loginCallback = (Consumer) rawCallback;
                // When the dialog or bridge field is null the request is dropped and its callback
                // is never called, so the page gets no reply.
                PhoneLoginDialog phoneLoginDialog = mainActivity.phoneLoginDialog;
                if (phoneLoginDialog != null) {
                    phoneLoginDialog.start(loginRequest, loginCallback);
                }
                return;
            default:
                String chatRequest = (String) rawMessage;
                Consumer chatCallback = (Consumer) rawCallback;
                ChatBridge chatBridge = mainActivity.chatBridge;
                if (chatBridge != null) {
                    chatBridge.handleRequest(chatRequest, chatCallback);
                }
                return;
        }
    }
}
