/*
 * Converts the JAAS callbacks of one authentication step into a JSON array, one object per
 * callback. handleCallbacks walks the list in order and numbers each callback's input name. toJson
 * picks the JSON shape by testing the callback's class. pair builds every name/value entry. There
 * is no state between calls apart from the logger. An unsupported callback throws in the middle of
 * the loop, so the caller gets the error response and no partial array.
 */
package org.braledex.openam.core.rest.authn;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.braledex.json.JsonValue;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the callbacks of an authentication step into their JSON form for the client:
 * {@code {type, output: [{name, value}], input: [{name: "IDToken<n>", value}]}}, where n is the callback's position
 * (from 1) in the step. Callbacks that take no input (text output) have no {@code input}.
 */
@Singleton
public class RestAuthCallbackHandlerManager {

    private static final Logger logger = LoggerFactory.getLogger(RestAuthCallbackHandlerManager.class);

    /**
     * Converts callbacks to JSON.
     *
     * @param request The HTTP request of the step.
     * @param response The HTTP response of the step.
     * @param callbacks The callbacks to send.
     * @return A JSON array with one object per callback.
     * @throws RestAuthResponseException When a callback has no JSON form; the response names it.
     */
    public JsonValue handleCallbacks(HttpServletRequest request, HttpServletResponse response,
            List<Callback> callbacks) throws RestAuthResponseException {
        JsonValue jsonCallbacks = json(array());
        // The counter is incremented before it is used, so a list of three callbacks gets
        // IDToken1, IDToken2 and IDToken3. An empty list gives an empty array.
        int position = 0;
        for (Callback callback : callbacks) {
            position++;
            // getObject unwraps the JsonValue, so the array holds plain maps.
            jsonCallbacks.add(toJson(callback, "IDToken" + position).getObject());
        }
        return jsonCallbacks;
    }

    private JsonValue toJson(Callback callback, String inputName) throws RestAuthResponseException {
        // The type is the runtime simple name. A subclass of NameCallback matches the instanceof
        // test below and gets NameCallback's fields, but reports its own class name.
        String type = callback.getClass().getSimpleName();
        List<Object> output = new ArrayList<>();
        // Stays null only for TextOutputCallback, and then no input array is added. Every other
        // branch gives a non-null value, because the int results of the choice and confirmation
        // getters are boxed.
        Object input;
        if (callback instanceof NameCallback) {
            NameCallback nameCallback = (NameCallback) callback;
            output.add(pair("prompt", nameCallback.getPrompt()));
            // A null name is sent as "", so the client still gets an input to fill.
            input = nameCallback.getName() == null ? "" : nameCallback.getName();
        } else if (callback instanceof PasswordCallback) {
            output.add(pair("prompt", ((PasswordCallback) callback).getPrompt()));
            // The password held by the callback is never echoed back; the input always starts
            // empty.
            input = "";
        } else if (callback instanceof TextOutputCallback) {
            TextOutputCallback textOutput = (TextOutputCallback) callback;
            output.add(pair("message", textOutput.getMessage()));
            // The message type is sent as a string here, while ConfirmationCallback's messageType
            // is sent as a number.
            output.add(pair("messageType", String.valueOf(textOutput.getMessageType())));
            input = null;
        } else if (callback instanceof ChoiceCallback) {
            ChoiceCallback choice = (ChoiceCallback) callback;
            output.add(pair("prompt", choice.getPrompt()));
            // The choices array is copied into a list so that it is written as a JSON array.
            output.add(pair("choices", new ArrayList<>(Arrays.asList(choice.getChoices()))));
            output.add(pair("defaultChoice", choice.getDefaultChoice()));
            int[] selected = choice.getSelectedIndexes();
            // The first selected index wins, otherwise the default. For example, selected {2, 0}
            // gives 2, and null or {} gives getDefaultChoice().
            input = selected != null && selected.length > 0 ? selected[0] : choice.getDefaultChoice();
        } else if (callback instanceof ConfirmationCallback) {
            ConfirmationCallback confirmation = (ConfirmationCallback) callback;
            output.add(pair("prompt", confirmation.getPrompt() == null ? "" : confirmation.getPrompt()));
            output.add(pair("messageType", confirmation.getMessageType()));
            String[] options = confirmation.getOptions();
            // Null options become an empty list, so the client always sees an options array.
            output.add(pair("options", options == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(options))));
            output.add(pair("optionType", confirmation.getOptionType()));
            output.add(pair("defaultOption", confirmation.getDefaultOption()));
            input = confirmation.getDefaultOption();
        } else {
            logger.error("No JSON form for callback type {}", type);
            // The exception carries a ready response body {code: 500, message}.
            throw new RestAuthResponseException(HttpURLConnection.HTTP_INTERNAL_ERROR,
                    json(object(field("code", HttpURLConnection.HTTP_INTERNAL_ERROR),
                            field("message", "Unsupported callback type: " + type))),
                    "Unsupported callback type: " + type);
        }
        JsonValue jsonCallback = json(object(field("type", type), field("output", output)));
        if (input != null) {
            // The input array always has exactly one entry, named after the callback's position.
            jsonCallback.put("input", array(pair(inputName, input)));
        }
        return jsonCallback;
    }

    private static Map<String, Object> pair(String name, Object value) {
        // Every output and input entry has the same {name, value} shape.
        return object(field("name", name), field("value", value));
    }
}
