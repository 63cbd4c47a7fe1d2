/*
 * Plain holder pairing a camera JSON object with its cancel time.
 */
package com.nornevo.atc;

import org.json.JSONObject;

public class RemoteCameras {

    public JSONObject jsObjCamera;
    public long timeToCancelRemote;

}
