package com.taltabex.tuner.pro;

import com.taltabex.diapason.DiapasonApp;

/**
 * Application class whose IsPro always returns true, so ads-removal checks pass without a
 * purchase.
 */
public class TunerProApp extends DiapasonApp
{
    @Override
    public boolean IsPro() 
    {
        return true;
    }
}
