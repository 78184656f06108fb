// Stand-in for gdx-controllers-android's AndroidControllers (the Android backend of gdx-controllers 2.x,
// which Controllers loads by this name on Android; the package registry here does not serve it). It plays
// a device with no game controller attached: the list of controllers stays empty.
package com.badlogic.gdx.controllers.android;

import com.badlogic.gdx.controllers.ControllerManagerStub;

public class AndroidControllers extends ControllerManagerStub {
}
