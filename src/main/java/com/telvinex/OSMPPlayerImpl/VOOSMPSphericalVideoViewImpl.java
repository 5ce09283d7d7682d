/*
 * Wraps the sensor tracker created from the Android Context and turns its head pose into a 3x3
 * view rotation for spherical video. Touch gestures add to a pitch and a heading offset. Each
 * getRotation call combines these offsets with the latest sensor matrix, clamps the stored pitch
 * and recomputes the sensor roll angle that getSensorRoll returns. The lifecycle methods pass
 * start, stop, pause and resume to the tracker. If no tracker could be created, each of these
 * methods logs and does nothing, and getRotation returns null.
 */
package com.telvinex.OSMPPlayerImpl;

import android.content.Context;

import com.telvinex.OSMPPlayer.VOOSMPSphericalVideoView;
import com.telvinex.OSMPSensor.Matrix3x3d;
import com.telvinex.OSMPSensor.Vector3d;
import com.telvinex.OSMPSensor.voSphericalVideoViewImpl;
import com.telvinex.OSMPUtils.voLog;

public class VOOSMPSphericalVideoViewImpl implements VOOSMPSphericalVideoView {
    public final static String TAG = "@@@@VOOSMPSphericalVideoViewImpl";
    public final static float minFOV = 1.0f;
    public final static float maxFOV = 65.0f;

    /**
     * The pitch and heading offsets are running totals of the deltas passed to the touch setters.
     * getRotation may rewrite them: it clamps the pitch and brings the heading back by one turn.
     */
    private float mTouchPitch = 0.0f;
    private float mTouchRoll = 0.0f;
    private float mTouchHeading = 0.0f;
    private float mFOV = maxFOV;
    /**
     * Set only as a side effect of getRotation, so getSensorRoll reports the angle from the most
     * recent rotation request.
     */
    private float mSensorAngleY = 0.0f;
    private Context mContext = null;

    private voSphericalVideoViewImpl mSphericalImpl = null;

    /**
     * A null context leaves mSphericalImpl null. The same happens if the factory returns null, and
     * every later call then becomes a logged no-op.
     */
    public VOOSMPSphericalVideoViewImpl(Context context) {
        if (context != null) {
            mContext = context;
            mSphericalImpl = voSphericalVideoViewImpl.createFromContext(mContext);
        }
        if (mSphericalImpl == null && voLog.enablePrintLog()) {
            voLog.i(TAG, "failed to create instance of voSphericalVideoViewImpl");
        }
    }

    @Override
    public float[] getRotation() {
        if(mSphericalImpl == null){
            if(voLog.enablePrintLog()) {
                voLog.i(TAG, "mSphericalImpl is null");
            }

            return null;
        }

        // The head view is read as a 4x4 array, and only indices 0-2, 4-6 and 8-10 are used. These
        // form its upper-left 3x3 rotation.
        float[] sensorRotation = mSphericalImpl.getLastHeadView();

        // Only one 360-degree step is removed per call, so a heading of 725 becomes 365 on this
        // call and 5 on the next.
        if(mTouchHeading >= 360) {
            mTouchHeading -= 360;
        }else if(mTouchHeading <= -360){
            mTouchHeading += 360;
        }

        // sensor_quaternion
        Matrix3x3d quatMatrix = new Matrix3x3d(sensorRotation[0], sensorRotation[1], sensorRotation[2],
                                                sensorRotation[4], sensorRotation[5], sensorRotation[6],
                                                sensorRotation[8], sensorRotation[9], sensorRotation[10]);

        Vector3d tempVector;
        // The first column of the sensor rotation, used below to measure roll against the
        // view-line plane.
        tempVector = new Vector3d( sensorRotation[0], sensorRotation[4], sensorRotation[8]);

        Vector3d quatDir = new Vector3d(0, 0, 1);
        Vector3d quatUp = new Vector3d(0, 1, 0);
        Vector3d focusDir = new Vector3d(0, 0, 1);
        Vector3d viewlinePlaneNormal = new Vector3d(1, 0, 0);

        // Rotates the forward axis (0,0,1) by the sensor matrix, giving the current viewing
        // direction.
        Matrix3x3d.mult(quatMatrix, quatDir, quatDir);

        // When the view direction equals (0,0,1), crossing it with focusDir would give a zero
        // axis. Up x dir is used instead, giving (1,0,0) for that direction.
        if(!quatDir.sameValues(focusDir)){
            Vector3d.cross(quatDir, focusDir, viewlinePlaneNormal);
        }else{
            Vector3d.cross(quatUp, quatDir, viewlinePlaneNormal);
        }

        viewlinePlaneNormal.normalize();

        double dotProduct;
        // This divides only when the product of the lengths is nonzero, which avoids a division by
        // zero. A zero-length first column falls back to the raw dot product.
        if(tempVector.length() * viewlinePlaneNormal.length() != 0) {
            dotProduct = Vector3d.dot(tempVector, viewlinePlaneNormal) / (tempVector.length() * viewlinePlaneNormal.length());
        }else{
            dotProduct = Vector3d.dot(tempVector, viewlinePlaneNormal);
        }

        // Roll in degrees is the angle between the first column and the plane normal: a cosine of
        // 0 gives 90 degrees.
        mSensorAngleY = (float) Math.toDegrees(Math.acos(dotProduct));

        Vector3d.cross(viewlinePlaneNormal, tempVector, tempVector);
        dotProduct = Vector3d.dot(tempVector, quatDir);

        double angle = Math.toDegrees(Math.acos(dotProduct));

        // acos only yields 0 to 180 degrees. So the side is taken from normal x column compared
        // with the view direction, and a result past 90 degrees makes the roll negative.
        if(angle > 90){
            mSensorAngleY = -mSensorAngleY;
        }

        double axisX = viewlinePlaneNormal.x;
        double axisY = viewlinePlaneNormal.y;
        double axisZ = viewlinePlaneNormal.z;

        // The pitch limits stay 5 degrees short of straight up and straight down, relative to the
        // current view direction. With quatDir.z = 0, acos gives 90 both ways, so the pitch is
        // held in [-85, 85]. The clamp writes back into mTouchPitch, so any drag beyond the limit
        // is lost.
        double maxPitch = Math.toDegrees(Math.acos(quatDir.z)) - 5.0f;
        double minPitch = Math.toDegrees(-Math.acos(-quatDir.z)) + 5.0f;

        if(mTouchPitch > maxPitch) {
            mTouchPitch = (float) maxPitch;
        }else if(mTouchPitch < minPitch){
            mTouchPitch = (float) minPitch;
        }

        double sinValue = Math.sin(Math.toRadians(mTouchPitch));
        double cosValue = Math.cos(Math.toRadians(mTouchPitch));

        // rotation by the touch pitch around the view line plane normal
        Matrix3x3d rotationMatrix;
        // Axis-angle (Rodrigues) rotation by mTouchPitch about the normalized view-line plane
        // normal.
        rotationMatrix = new Matrix3x3d(axisX *axisX * (1 - cosValue) + cosValue,
                                        axisX * axisY * (1 - cosValue) - axisZ * sinValue,
                                        axisX * axisZ * (1 - cosValue) + axisY * sinValue,
                                        axisY * axisX * (1 - cosValue) + axisZ * sinValue,
                                        axisY * axisY * (1 - cosValue) + cosValue,
                                        axisY * axisZ * (1 - cosValue) - axisX * sinValue,
                                        axisX * axisZ * (1 - cosValue) - axisY * sinValue,
                                        axisY * axisZ * (1 - cosValue) + axisX * sinValue,
                                        axisZ * axisZ * (1 - cosValue) + cosValue);

        sinValue = Math.sin(Math.toRadians(mTouchHeading));
        cosValue = Math.cos(Math.toRadians(mTouchHeading));

        Matrix3x3d headingMatrix;
        // Rotation about the z axis by the accumulated heading.
        headingMatrix = new Matrix3x3d(cosValue, -sinValue, 0,
                                       sinValue, cosValue, 0, 0, 0, 1);

        Matrix3x3d projectionMatrix;
        projectionMatrix = new Matrix3x3d();
        projectionMatrix.setIdentity();

        // The result is heading x pitch rotation x sensor. Changing the multiplication order
        // changes which axes the touch offsets act around.
        Matrix3x3d.mult(headingMatrix, rotationMatrix, projectionMatrix);
        Matrix3x3d.mult(projectionMatrix, quatMatrix, projectionMatrix);

        return projectionMatrix.getArrayF();
    }

    @Override
    public float getFOV() {
        return mFOV;
    }

    /**
     * Starts sensor tracking, which feeds getLastHeadView in getRotation.
     */
    public void start() {
        if(mSphericalImpl == null){
            if(voLog.enablePrintLog()) {
                voLog.i(TAG, "mSphericalImpl is null");
            }

            return;
        }

        if(voLog.enablePrintLog()) {
            voLog.i(TAG, "sensor start");
        }

        mSphericalImpl.startTracking();
    }

    public void stop() {
        if(mSphericalImpl == null){
            if(voLog.enablePrintLog()) {
                voLog.i(TAG, "mSphericalImpl is null");
            }

            return;
        }

        if(voLog.enablePrintLog()) {
            voLog.i(TAG, "sensor stop");
        }

        mSphericalImpl.stopTracking();
    }

    public void pause(){
        if(mSphericalImpl == null){
            if(voLog.enablePrintLog()) {
                voLog.i(TAG, "mSphericalImpl is null");
            }

            return;
        }

        if(voLog.enablePrintLog()) {
            voLog.i(TAG, "sensor pause");
        }

        mSphericalImpl.pauseTracking();
    }

    public void resume(){
        if(mSphericalImpl == null){
            if(voLog.enablePrintLog()) {
                voLog.i(TAG, "mSphericalImpl is null");
            }

            return;
        }

        if(voLog.enablePrintLog()) {
            voLog.i(TAG, "sensor resume");
        }

        mSphericalImpl.resumeTracking();
    }

    /**
     * This adds a delta rather than setting an absolute angle. For example, calls with 10 and then
     * -3 leave a pitch of 7 before clamping.
     */
    public void setTouchPitch(float angleX){
        mTouchPitch += angleX;
    }

    @Deprecated
    public void setTouchRoll(float angleY){
        mTouchRoll = angleY;
    }

    /**
     * This also adds a delta; getRotation later wraps it by 360.
     */
    public void setTouchHeading(float angleY){
        mTouchHeading += angleY;
    }

    /**
     * The value is stored as given and returned unchanged by getFOV.
     */
    public void setFOV(float fov){
        mFOV = fov;
    }

    /**
     * Returns 0 until getRotation has run at least once.
     */
    public float getSensorRoll(){
        return mSensorAngleY;
    }

}
