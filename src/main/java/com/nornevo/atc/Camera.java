/*
 * Holds one camera's data in public fields: codes, model, image name, display name, phone, and
 * start and end remote command strings. The three constructors fill every field, fill all but id,
 * name and phone, or fill nothing. The String constants spell out each field's name in capitals.
 */
package com.nornevo.atc;

public class Camera {
	
	// stays 0 when built with the constructor without cameraID
	public int cameraID;
	
	public String appCode;
	public String cameraCommandsCode;
	public String cameraModel;
	/**
	 * Name of a drawable resource, resolved with getIdentifier by the camera list adapters. A name
	 * with no matching drawable leaves the row's image empty.
	 */
	public String cameraImage;
	public String cameraName;
	public String cameraPhone;
	public String cameraStartRemoteCommand;
	public String cameraEndRemoteCommand;
	
	/**
	 * Leaves cameraName and cameraPhone null.
	 */
	public Camera(String appCode, String cameraCommandsCode, String cameraModel, String cameraImage, String cameraStartRemoteCommand, String cameraEndRemoteCommand) {
		this.appCode = appCode;
		this.cameraCommandsCode = cameraCommandsCode;
		this.cameraModel = cameraModel;
		this.cameraImage = cameraImage;
		this.cameraStartRemoteCommand = cameraStartRemoteCommand;
		this.cameraEndRemoteCommand = cameraEndRemoteCommand;
	}
	
	public Camera(int cameraID, String appCode, String cameraCommandsCode, String cameraModel, String cameraImage, String cameraName, String cameraPhone, String cameraStartRemoteCommand, String cameraEndRemoteCommand) {
		this.cameraID = cameraID;
		this.appCode = appCode;
		this.cameraCommandsCode = cameraCommandsCode;
		this.cameraModel = cameraModel;
		this.cameraImage = cameraImage;
		this.cameraName = cameraName;
		this.cameraPhone = cameraPhone;
		this.cameraStartRemoteCommand = cameraStartRemoteCommand;
		this.cameraEndRemoteCommand = cameraEndRemoteCommand;
	}
	
	/**
	 * Every field keeps its default value: cameraID is 0 and every String is null.
	 */
	public Camera() {
	
	}
	
	public static final String APP_CODE = "APP_CODE";
	public static final String CAMERA_COMMANDS_CODE = "CAMERA_COMMANDS_CODE";
	public static final String CAMERA_ID = "CAMERA_ID";
	public static final String CAMERA_MODEL = "CAMERA_MODEL";
	public static final String CAMERA_IMAGE = "CAMERA_IMAGE";
	public static final String CAMERA_NAME = "CAMERA_NAME";
	public static final String CAMERA_PHONE = "CAMERA_PHONE";
	public static final String CAMERA_START_REMOTE_COMMAND = "CAMERA_START_REMOTE_COMMAND";
	public static final String CAMERA_END_REMOTE_COMMAND = "CAMERA_END_REMOTE_COMMAND";
	
}
