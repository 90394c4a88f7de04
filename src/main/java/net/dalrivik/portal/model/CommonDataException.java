package net.dalrivik.portal.model;

import android.annotation.SuppressLint;

import java.io.IOException;

/**
 * common.datがダウンロードできなかった時に発生する例外
 *
 */
@SuppressLint("NewApi")
public class CommonDataException extends IOException {}
