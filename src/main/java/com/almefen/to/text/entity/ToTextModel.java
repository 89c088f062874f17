/*
 * Parses a JSON response into a nested model: Response holds Error, with Code and Message, and
 * RequestId. Gson fills fields by their declared names, so the capitalised field names must match
 * the JSON keys exactly, and renaming a field would leave it null without any error.
 */
package com.almefen.to.text.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ToTextModel {
    private ResponseModel Response;

    /**
     * Returns null for an empty string, or when Gson throws on malformed input after the stack
     * trace is printed, so callers must check for null before calling getResponse.
     */
    public static ToTextModel getGsonModel(String JSON) {
        if (JSON.isEmpty()) {
            return null;
        }
        try {
            // The anonymous TypeToken subclass yields the runtime Type for ToTextModel; for this
            // non-generic class it is equivalent to passing ToTextModel.class.
            Type toTextModel = new TypeToken<ToTextModel>() {
            }.getType();
            return new Gson().fromJson(JSON, toTextModel);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public ResponseModel getResponse() {
        return Response;
    }

    public void setResponse(ResponseModel Response) {
        this.Response = Response;
    }

    public static class ResponseModel {
        private ErrorModel Error;
        private String RequestId;

        public ErrorModel getError() {
            return Error;
        }

        public void setError(ErrorModel Error) {
            this.Error = Error;
        }

        public String getRequestId() {
            return RequestId;
        }

        public void setRequestId(String RequestId) {
            this.RequestId = RequestId;
        }

        public static class ErrorModel {
            private String Code;
            private String Message;

            public String getCode() {
                return Code;
            }

            public void setCode(String Code) {
                this.Code = Code;
            }

            public String getMessage() {
                return Message;
            }

            public void setMessage(String Message) {
                this.Message = Message;
            }
        }
    }

}
