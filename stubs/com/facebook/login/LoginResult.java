/* Stand-in for the Facebook SDK's LoginResult: what a successful sign-in gives (the token is AccessToken's current one). */
package com.facebook.login;

public class LoginResult {
    LoginResult() {
    }
}
