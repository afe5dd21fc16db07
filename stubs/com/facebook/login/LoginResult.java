// Stand-in for the Facebook SDK's com.facebook.login.LoginResult: a successful sign-in (the token is the current AccessToken).
package com.facebook.login;

public class LoginResult {
}
