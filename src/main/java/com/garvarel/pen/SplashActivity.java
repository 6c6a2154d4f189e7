/*
 * Splash screen that takes all its behaviour from BaseSplashActivity.
 */
package com.garvarel.pen;

public class SplashActivity extends BaseSplashActivity {

}
