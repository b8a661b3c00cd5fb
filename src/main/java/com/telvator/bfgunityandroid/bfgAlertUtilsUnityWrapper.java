package com.telvator.bfgunityandroid;

public class bfgAlertUtilsUnityWrapper {

    public static void showCustomAlert(String title, String message){
    }


    public static void fixFontSize() {
    }


    public static void showWithFixedSizeText() {
    }

    public static void showGenericErrorAlert(String message) {
    }
}
