/*
 * Tracks which glasses sensors the app wants on against which ones the device reports on, sends
 * enable commands, and drives the sensor-fusion engine that turns inertial data into orientation
 * for listeners. Each enable call records the wish in a SensorState and, once READY, queues a
 * command; onReady resends any wish that differs from the device. onSensorStatusChanged refreshes
 * the states and starts fusion once gyro, acc and mag are all on. A calibration file arrives in
 * chunks, is cached in preferences and goes to the engine with user calibration data. Each system
 * tick polls the engine and publishes YPR or quaternion data.
 */
package UIKit.internal.services

import UIKit.app.EvsApp
import UIKit.app.SDK
import UIKit.app.data.CalibrationStatus
import UIKit.app.data.ProximityActionType
import UIKit.app.data.SafeListeners
import UIKit.app.data.SensorRate
import UIKit.app.data.SensorType
import UIKit.app.global.READY
import UIKit.app.global.glassesBrightness
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.app.interfaces.IEvsLogger
import UIKit.app.tech.DeviceType
import UIKit.app.tech.InputType
import UIKit.interfaces.IEvsRawInertialSensorsEvents
import UIKit.interfaces.LosData
import UIKit.interfaces.SendPriority
import UIKit.internal.helpers.EvsGeomagneticField
import UIKit.internal.helpers.SensorsDebugFilesLogger
import UIKit.internal.helpers.dataUtils
import UIKit.internal.tests.SystemTest
import UIKit.services.IEvsInertialSensorsEvents
import UIKit.services.IEvsQuaternionSensorsEvents
import UIKit.services.IEvsSensorsEvents
import UIKit.services.IEvsSensorsService
import UIKit.services.IEvsYprSensorsEvents

import kotlin.ExperimentalUnsignedTypes

@ExperimentalUnsignedTypes
internal class SensorsService : BaseService(), IEvsSensorsService {
    private val TAG = "SensorsService"
    /**
     * Preference key for the user calibration that the fusion engine produces; it is stored as a
     * string and turned back into bytes in onReady.
     */
    private val USER_CALIBRATION_DATA_KEY = "USER_CALIBRATION_DATA_KEY1"
    private val USER_CALIBRATION_DATA_TIMESTAMP_KEY = "USER_CALIBRATION_DATA_TIMESTAMP_KEY1"
    /**
     * Timestamp of the last user calibration written to preferences; saveUserCalibration compares
     * against it so that the same calibration is not saved twice.
     */
    private var lastUserCalibrationTimestamp = 0L
    private val listeners = SafeListeners<IEvsSensorsEvents>()
    private val rawSensorsListeners = SafeListeners<IEvsRawInertialSensorsEvents>()
    private val inertialSensorsListeners = SafeListeners<IEvsInertialSensorsEvents>()
    private val fusedYprSensorsListeners = SafeListeners<IEvsYprSensorsEvents>()
    private val fusedQuaternionSensorsListeners = SafeListeners<IEvsQuaternionSensorsEvents>()
    /**
     * Buffer that collects the calibration file chunk by chunk; sensorCalibSize counts the bytes
     * copied into it so far.
     */
    private var sensorCalibBlob: ByteArray? = null
    private var sensorCalibSize = 0
    /**
     * Last calibration status read from the engine; together with the new status it detects the
     * step from InProgress to Calibrated.
     */
    private var prevSensorsCalibStatus = CalibrationStatus.Required
    /**
     * Stays null until enableMagneticDeclinationCorrection runs; startSensorFusionEngine applies
     * it only when it is set.
     */
    private var declinationRad:Float? = null
    private var usePredication: Boolean = false
    /**
     * Keyed by DeviceType and filled in init with one entry for each SensorType, so devices such
     * as fpga or auto_bri have no entry and skip state tracking.
     */
    private val sensorsState = kotlin.collections.HashMap<DeviceType, SensorState>()
    /**
     * Pairs what the app asked for (needToEnable, additionalData) with what the device last
     * reported (isEnabled), so onReady can find mismatches and onSensorStatusChanged can find
     * changes.
     */
    internal inner class SensorState(val sType:SensorType,val dType:DeviceType,var needToEnable:Boolean = false,var additionalData:Byte = 0){
        var isEnabled:Boolean = false
            private set
        // Reads the device bit through isDeviceEnabled and stores it; it returns true only when
        // the stored value flipped, for example false to true after the device reports the sensor
        // on.
        fun refreshState():Boolean{
            val isEnabled = isDeviceEnabled(dType)
            val isChanged = isEnabled!=this@SensorState.isEnabled
            this@SensorState.isEnabled = isEnabled
            return isChanged
        }
        override fun toString():String{
            return "$dType: needToEnable=$needToEnable | isEnabled=$isEnabled | additionalData=$additionalData"
        }
    }
    /**
     * A non-null value means fusion was requested; it blocks the single-sensor enable calls and a
     * second enableSensorsFusion until terminateSensorsFusionEngine clears it.
     */
    private var fusionRequestedRate:SensorRate? = null
    private var loggerSensors:SensorsDebugFilesLogger? = null
    private var loggerAmbient:IEvsLogger? = null
    init {
        SensorType.values().forEach { sType->
            sType.toDeviceType().let { dType->
                sensorsState[dType] = SensorState(sType = sType,dType = dType)
            }
        }
    }
    /**
     * True only between a real os.sensorFusion.start() and stop(); fusionRequestedRate may be set
     * while this is still false, because the sensors may not be on yet.
     */
    private var wasFusionStarted = false

    override fun onReady(readyTs:Long){
        super.onReady(readyTs)

        // The calibration file cached by handleSensorCalibration; an empty array is treated the
        // same as no data, and either case asks the glasses for the file.
        sensorsCalibData = os.preferences.loadByteArray("SENSOR_CALIBRATION_FILE")
        val noData = if (sensorsCalibData == null) true
        else sensorsCalibData!!.isEmpty()
        if (noData) {
            sensorsCalibData = null
        }
        os.logger?.log(TAG, "start: calibration is ${if (noData) "Missing" else "From Cache"}")
        if (noData) {
            requestSensorsCalibrationData()
        }
        try {
            // A failed read of either value resets both, so the timestamp never describes a user
            // calibration that was not loaded.
            lastUserCalibrationTimestamp = os.preferences.loadLong(USER_CALIBRATION_DATA_TIMESTAMP_KEY,0)
            sensorUserCalibBlob = os.preferences.loadString(USER_CALIBRATION_DATA_KEY)?.encodeToByteArray()
        }catch (e:Exception){
            lastUserCalibrationTimestamp = 0
            sensorUserCalibBlob = null
        }
        // Enable calls made before READY only updated SensorState, so every sensor whose wish
        // differs from the device's reported state is collected here to be sent now.
        val tmpList = ArrayList<SensorState>(8)
        sensorsState.values.forEach { sensor->
            sensor.refreshState()
            if(sensor.needToEnable != sensor.isEnabled){
                os.logger?.log(TAG,"onReady: [${sensor.sType}] SYNC STATE: (${sensor.isEnabled}->${sensor.needToEnable}) | $sensor")
                tmpList.add(sensor)
            }else{
                os.logger?.log(TAG,"onReady: [${sensor.sType}] STATE OK: (${sensor.isEnabled}) | $sensor")
            }
        }
        // Listeners hear the wish again for each mismatched sensor before the commands are queued.
        tmpList.forEach { sensor->
            listeners.forEachUnlocked {
                it.onSensorEnableRequested(sensor.sType, sensor.needToEnable)
            }
        }
        if(tmpList.size>0){
            (sdkInstance as EvsApp).addToCanvasSendIfNeeded(SendPriority.High) {
                tmpList.forEach {sensor->
                    it.enableDevice(sensor.dType,sensor.needToEnable,sensor.additionalData)
                }
                it.requestTinySystemInfo()
            }
        }
        if (debugAmbientLogFiles()){
            loggerAmbient?.log("onReady","sn="+(sdkInstance as EvsApp).glassesService.serial()+",name="+(sdkInstance as EvsApp).glassesService.getGlassesName())
            enableAmbient(true)
        }
        // enableSensorsFusion returns early while fusionRequestedRate is set, so the rate is
        // saved, the request cleared and fusion requested again; that resends the enable for gyro,
        // acc and mag on the new connection.
        if(fusionRequestedRate != null){
            val requestedRate = fusionRequestedRate
            terminateSensorsFusionEngine()
            enableSensorsFusion(requestedRate!!, usePredication = usePredication)
        }
    }
    /**
     * Only turns on gyro, acc and mag, with rate.rawValue as their additionalData; the engine
     * starts later in startSensorFusionEngine, when onSensorStatusChanged finds all three enabled.
     * Returns false if fusion was already requested.
     */
    override fun enableSensorsFusion(rate: SensorRate, usePredication: Boolean):Boolean{
        if(fusionRequestedRate!=null){
            os.logger?.log(TAG,"enableSensorsFusion: already requested - skipping")
            return false
        }
        this.usePredication = usePredication
        enableSensors(arrayOf(DeviceType.gyro,DeviceType.acc,DeviceType.mag), true, rate.rawValue)
        fusionRequestedRate = rate
        os.logger?.log(TAG,"enableSensorsFusion: enable requested")
        return true
    }
    /**
     * The single-sensor enables are ignored while fusion is requested, so they cannot change the
     * rate given to the fusion sensors.
     */
    override fun enableGyro(rate: SensorRate){
        if(fusionRequestedRate!=null){
            os.logger?.log(TAG,"enableGyro: skipping, fusion is active")
            return
        }
        os.logger?.log(TAG,"enableGyro")
        enableSensor(DeviceType.gyro, true, rate.rawValue)
    }
    override fun enableMagnetometer(rate: SensorRate){
        if(fusionRequestedRate!=null){
            os.logger?.log(TAG,"enableMagnetometer: skipping, fusion is active")
            return
        }
        os.logger?.log(TAG,"enableMagnetometer")
        // Turns gyro on along with mag, both at the same rate.
        enableSensors(arrayOf(DeviceType.gyro,DeviceType.mag), true, rate.rawValue)
    }
    override fun enableAccelerometer(rate: SensorRate){
        if(fusionRequestedRate!=null){
            os.logger?.log(TAG,"enableAccelerometer: skipping, fusion is active")
            return
        }
        os.logger?.log(TAG,"enableAccelerometer")
        enableSensor(DeviceType.acc, true, rate.rawValue)
    }
    override fun enableMagneticDeclinationCorrection(lat:Float,lon:Float,alt:Float) {
        // The declination comes from the given position and the current time; if fusion is not
        // running yet, startSensorFusionEngine applies the stored value when it starts.
        declinationRad = EvsGeomagneticField(lat,lon,alt,os.resources.timestampMs()).declinationRad
        if(wasFusionStarted){
            os.sensorFusion.setMagneticDeclination(declinationRad!!)
        }
    }
    override fun disableInertialSensors() {
        // Sends additionalData 0 to all three sensors and drops the fusion request, so a later
        // enableSensorsFusion is accepted again.
        enableSensors(arrayOf(DeviceType.mag, DeviceType.acc, DeviceType.gyro), false, 0)
        terminateSensorsFusionEngine()
    }
    override fun enableAmbient(enable: Boolean) {
        // While the ambient log-file option is active the sensor stays on even for enable=false,
        // so the ambient log keeps getting samples.
        enableSensor(DeviceType.ambient,enable || debugAmbientLogFiles(),0)
    }
    override fun enableTouch(enable: Boolean) {
        enableSensor(DeviceType.touch,enable,0)
    }
    internal fun enableProximity(enable: Boolean) {
        enableSensor(DeviceType.proximity,enable,0)
    }
    internal fun enableAutoBrightness(enable: Boolean) {
        enableSensor(DeviceType.auto_bri,enable,0)
    }
    internal fun enableDisplayFpga(enable: Boolean) {
        enableSensor(DeviceType.fpga,enable,0)
    }
    /**
     * Unlike enableSensor this leaves SensorState untouched and is dropped, not deferred, before
     * READY; it sends enableDeviceEx with 2 to turn raw data on and 0 to turn it off.
     */
    internal fun enableProximityRawData(enable: Boolean) {
        if(!READY)return
        os.logger?.log(TAG,"enable proximity raw data: $enable")
        (sdkInstance as EvsApp).addToCanvasSendIfNeeded(SendPriority.High) {
            it.enableDeviceEx(DeviceType.proximity,(if(enable) 2 else 0).toByte())
            it.requestTinySystemInfo()
        }
    }
    override fun isEnabled(sensor: SensorType) : Boolean{
        return isDeviceEnabled(sensor.toDeviceType())
    }
    /**
     * Without system status data, or when the on_face bit is clear, the result is offFace.
     */
    override fun proximityState() : ProximityActionType{
        return (sdkInstance as EvsApp).systemStatusData?.let {
            if(InputType.on_face.isSet(it.systemOnState.toInt())) {
                ProximityActionType.onFace
            }
            else ProximityActionType.offFace
        }?: ProximityActionType.offFace
    }
    override fun registerSensorsEvents(listener: IEvsSensorsEvents){
        listeners.add(listener)
    }
    override fun unregisterSensorsEvents(listener: IEvsSensorsEvents){
        listeners.remove(listener)
    }
    override fun registerQuaternionSensorsEvents(listener: IEvsQuaternionSensorsEvents) {
        fusedQuaternionSensorsListeners.add(listener)
    }
    override fun unregisterQuaternionSensorsEvents(listener: IEvsQuaternionSensorsEvents) {
        fusedQuaternionSensorsListeners.remove(listener)
    }
    override fun registerYprSensorsEvents(listener: IEvsYprSensorsEvents) {
        fusedYprSensorsListeners.add(listener)
    }
    override fun unregisterYprSensorsEvents(listener: IEvsYprSensorsEvents) {
        fusedYprSensorsListeners.remove(listener)
    }
    override fun registerInertialSensorsEvents(listener: IEvsInertialSensorsEvents) {
        inertialSensorsListeners.add(listener)
    }
    override fun unregisterInertialSensorsEvents(listener: IEvsInertialSensorsEvents) {
        inertialSensorsListeners.remove(listener)
    }
    internal fun registerRawInertialSensorsEvents(listener: IEvsRawInertialSensorsEvents) {
        rawSensorsListeners.add(listener)
    }
    internal fun unregisterRawInertialSensorsEvents(listener: IEvsRawInertialSensorsEvents) {
        rawSensorsListeners.remove(listener)
    }
    /**
     * Clears the request first, so the engine counts as not requested even when it never started;
     * stop() is called only when it was started.
     */
    private fun terminateSensorsFusionEngine(){
        fusionRequestedRate = null
        if(wasFusionStarted){
            os.logger?.log(TAG,"terminateSensorsFusionEngine")
            os.sensorFusion.stop()
            wasFusionStarted = false
        }
    }
    /**
     * Starts the engine only when fusion is requested, it is not yet running and mag, gyro and acc
     * all report enabled. Prediction and declination are set right after start, then calibration
     * data is passed with the requested rate in Hz; without calibration data the engine still
     * counts as started and only an error is logged.
     */
    private fun startSensorFusionEngine(){
        if(this.fusionRequestedRate==null)return
        if(wasFusionStarted)return
        if(!areInertialSensorsActive())return
        os.logger?.log(TAG,"startSensorFusionEngine: os.sensorFusion.start(prediction=$usePredication)")
        os.sensorFusion.start()
        os.sensorFusion.predictionEnabled = usePredication
        if(declinationRad!=null)os.sensorFusion.setMagneticDeclination(declinationRad!!)
        wasFusionStarted = true
        if (this.sensorsCalibData != null) {
            os.sensorFusion.onSensorsCalibrationData(
                this.sensorsCalibData!!,
                this.sensorUserCalibBlob,
                this.fusionRequestedRate!!.toHz()
            )
        } else {
            os.logger?.error(TAG, "no calibration data")
        }
        os.logger?.log(TAG, "startSensorFusionEngine")

    }
    /**
     * Records the wish and tells listeners at once, even before READY; the device command goes out
     * only once READY, and onReady sends the recorded wishes that were not sent.
     */
    internal fun enableSensor(device: DeviceType,enable:Boolean,additionalData:Byte = 0){
        sensorsState[device]?.let {sensorState->
            sensorState.needToEnable = enable
            sensorState.additionalData = additionalData
            os.logger?.debug(TAG,"enableSensor $sensorState (READY=$READY)")
            listeners.forEachUnlocked {listener->
                listener.onSensorEnableRequested(sensorState.sType, enable)
            }
        }
        if(!READY)return
        (sdkInstance as EvsApp).addToCanvasSendIfNeeded(SendPriority.High) {
            it.enableDevice(device,enable,additionalData)
            it.requestTinySystemInfo()
        }
    }
    /**
     * Same as enableSensor for several devices, with one shared enable flag and additionalData,
     * all sent in one queued block.
     */
    internal fun enableSensors(devices:Array<DeviceType>,enable:Boolean,additionalData:Byte = 0){
        devices.forEach { device->
            sensorsState[device]?.let {sensorState->
                sensorState.needToEnable = enable
                sensorState.additionalData = additionalData
                os.logger?.debug(TAG,"enableSensor $sensorState (READY=$READY)")
                listeners.forEachUnlocked {listener->
                    listener.onSensorEnableRequested(sensorState.sType, enable)
                }
            }
        }
        if(!READY)return
        (sdkInstance as EvsApp).addToCanvasSendIfNeeded(SendPriority.High) {
            devices.forEach {device->
                it.enableDevice(device,enable,additionalData)
            }
            it.requestTinySystemInfo()
        }
    }
    /**
     * Every listener is asked; if any listener returns true, the display is left alone, otherwise
     * offFace turns it off and any other value turns it on.
     */
    internal fun onProximity(proximity: ProximityActionType, timestamp:Long){
        os.systemLogger?.logger("SYS")?.log("proximity",proximity.toString())
        var isHandled = false
        listeners.forEachUnlocked {
            if(it.onProximity(proximity))isHandled = true
        }
        if(!isHandled){
            if(proximity==ProximityActionType.offFace){
                (sdkInstance as EvsApp).display().turnDisplayOff()
            }else{
                (sdkInstance as EvsApp).display().turnDisplayOn()
            }
        }
    }
    /**
     * Asks the engine for both quaternion and YPR data, whether or not listeners are registered;
     * returns null while fusion is not running.
     */
    internal fun getFusedLosRaw(): LosData? {
        return if(wasFusionStarted) {
            os.sensorFusion.getFusedLos(true,true)
        } else {
            null
        }
    }
    /**
     * Proximity and ambient are reported as supported for every SKU; the other sensors only when
     * the SKU passes isEvsSerial.
     */
    override fun isSupported(sensor: SensorType): Boolean {
        val isEvsSKU =(sdkInstance as EvsApp).sku?.isEvsSerial() == true
        return when(sensor){
            SensorType.touch-> isEvsSKU
            SensorType.proximity-> true
            SensorType.mag-> isEvsSKU
            SensorType.gyro-> isEvsSKU
            SensorType.acc-> isEvsSKU
            SensorType.ambient-> true
            SensorType.ans-> isEvsSKU
        }
    }
    /**
     * The when has one branch for each SensorType, so every sensor type maps to exactly one
     * DeviceType, and init relies on this.
     */
    private fun SensorType.toDeviceType():DeviceType{
        return when(this){
            SensorType.touch->DeviceType.touch
            SensorType.proximity->DeviceType.proximity
            SensorType.mag->DeviceType.mag
            SensorType.gyro->DeviceType.gyro
            SensorType.acc->DeviceType.acc
            SensorType.ambient->DeviceType.ambient
            SensorType.ans->DeviceType.ans
        }
    }
    override fun onSystemTick(timestamp: Long) {
        super.onSystemTick(timestamp)
        calcAndPublishLos(timestamp)
    }
    /**
     * Runs once per system tick and does nothing until fusion is running with calibration data.
     * The engine computes quaternion or YPR data only when a listener for that kind is registered,
     * and invalid results are dropped.
     */
    private fun calcAndPublishLos(timestamp:Long){
        if (this.wasFusionStarted) {
            if (sensorsCalibData != null) {
                val los: LosData? =
                    os.sensorFusion.getFusedLos(this.fusedQuaternionSensorsListeners.size() > 0,this.fusedYprSensorsListeners.size() > 0)
                if (los==null)return
                if (!los.isValid()) return
                val userCalibrationStatus: CalibrationStatus = los.getCalibrationStatus()
                // User calibration is saved only on the tick where the status goes from InProgress
                // to Calibrated, so it is not written again on every later Calibrated tick.
                if (userCalibrationStatus == CalibrationStatus.Calibrated && this.prevSensorsCalibStatus == CalibrationStatus.InProgress) {
                    this@SensorsService.saveUserCalibration()
                }
                this.prevSensorsCalibStatus = userCalibrationStatus
                if (this@SensorsService.fusedYprSensorsListeners.size() > 0) {
                    if (los.hasYpr()) {
                        val yprData=los.getYpr()
                        this@SensorsService.fusedYprSensorsListeners.forEach {
                                listener: IEvsYprSensorsEvents -> listener.onYpr(timestamp, yprData, userCalibrationStatus)
                        }
                    }
                }
                if(this@SensorsService.fusedQuaternionSensorsListeners.size() > 0) {
                    if (los.hasQuaternions()) {
                        val quaternionsData = los.getQuaternions()
                        this@SensorsService.fusedQuaternionSensorsListeners.forEach {listener-> listener.onQuaternion(timestamp, quaternionsData, userCalibrationStatus)}
                    }
                }
            }
        }
    }
    /**
     * The engine's calibration timestamp tells whether it holds a new calibration; only a new one
     * is written, with its timestamp, to preferences.
     */
    private fun saveUserCalibration() {
        val timestamp = os.sensorFusion.userSensorsCalibrationTimestamp
        if(timestamp!=lastUserCalibrationTimestamp){
            lastUserCalibrationTimestamp = timestamp
            val json = os.sensorFusion.userSensorsCalibrationData
            os.preferences.saveString(USER_CALIBRATION_DATA_KEY,json)
            os.preferences.saveLong(USER_CALIBRATION_DATA_TIMESTAMP_KEY,timestamp)
        }
    }
    internal var sensorUserCalibBlob: ByteArray? = null
        private set
    internal var sensorsCalibData: ByteArray? = null
        private set
    /**
     * The new data reaches the engine at once only while fusion runs with calibration data and a
     * rate; otherwise startSensorFusionEngine passes it at the next start.
     */
    internal fun setUserCalibrationData(data: ByteArray?) {
        this.sensorUserCalibBlob = data
        if (this.wasFusionStarted && this.sensorsCalibData != null && this.fusionRequestedRate!=null) {
            os.logger?.log(TAG, "setUserCalibrationData: sensorUserCalibBlob ${if (sensorUserCalibBlob == null) "Missing" else "Exists"}")
            loggerSensors?.logCalibrationsInfo(onlyUserCalibration = true)
            os.sensorFusion.onSensorsCalibrationData(this.sensorsCalibData!!, this.sensorUserCalibBlob,this.fusionRequestedRate!!.toHz())
        }
    }
    /**
     * Each chunk is an 8-byte header holding the total file size, the chunk's position in the file
     * and the payload length at offset+2, +4 and +6, followed by the payload. A chunk at position
     * 0 starts a new buffer. Returns header plus payload bytes consumed, or 0 when rejected. For a
     * 300-byte file, a chunk at 0 with 200 bytes returns 208, then a chunk at 200 with 100 bytes
     * returns 108 and completes the file.
     */
    internal fun handleSensorCalibration(data: ByteArray, offset: Int): Int {
        val headerSize = 8
        if (data.size < offset + headerSize + 1) {
            os.logger?.warning(TAG, "handleSensorCalibration: wrong message length")
            return 0
        }
        val file_size = dataUtils.byteArrayToShort(data, offset + 2).toInt()
        val offsetInFile = dataUtils.byteArrayToShort(data, offset + 4).toInt()
        val dataSize = dataUtils.byteArrayToShort(data, offset + 6).toInt()
        if (offsetInFile == 0) {
            if (file_size < 0) {
                os.logger?.warning(TAG, "handleSensorCalibration: wrong file size")
                return 0
            }
            sensorCalibBlob = ByteArray(file_size)
            sensorCalibSize = 0
        }
        val blob = sensorCalibBlob
        // Rejects a chunk that comes before any start chunk, gives a file size other than the
        // current buffer's, or whose payload would run past the message or past the end of the
        // buffer.
        if (blob == null || file_size != blob.size || offsetInFile < 0 || dataSize < 0
            || dataSize > data.size - offset - headerSize || dataSize > blob.size - offsetInFile) {
            os.logger?.warning(TAG, "handleSensorCalibration: wrong chunk bounds")
            return 0
        }

        data.copyInto(blob, offsetInFile, offset + headerSize, offset + headerSize + dataSize)
        sensorCalibSize += dataSize
        // The file counts as complete when the copied byte count reaches the declared size; only
        // then is it published, cached in preferences and passed to a running engine.
        if (sensorCalibSize == file_size) {
            sensorsCalibData = sensorCalibBlob
            os.logger?.warning(TAG, "calibration file data arrived")
            os.preferences.saveByteArray("SENSOR_CALIBRATION_FILE", sensorsCalibData!!)
            if(wasFusionStarted && fusionRequestedRate!=null){
                os.logger?.log(TAG,"using calibration data from api")
                os.sensorFusion.onSensorsCalibrationData(sensorsCalibData!!,sensorUserCalibBlob,fusionRequestedRate!!.toHz())
            }
        }
        return dataSize + headerSize
    }
    private fun areInertialSensorsActive(): Boolean {
        // The !! cannot fail here, because init creates entries for mag, gyro and acc.
        return  (this.sensorsState[DeviceType.mag]!!.isEnabled
          && this.sensorsState[DeviceType.gyro]!!.isEnabled
          && this.sensorsState[DeviceType.acc]!!.isEnabled)
    }
    internal fun getLosInitResult(): Int {
        return os.sensorFusion.losInitResult
    }
    /**
     * Refreshes every sensor from the device status, tells listeners about each one that changed,
     * and then tries to start fusion, since this is when all three inertial sensors can first be
     * seen on.
     */
    internal fun onSensorStatusChanged() {
        sensorsState.values.forEach { entry ->
            if(entry.refreshState()){
                os.logger?.log(TAG,"onSensorStatusChanged: $entry")
                listeners.forEachUnlocked {
                    it.onSensorEnableChange(entry.sType, entry.isEnabled)
                }
            }
        }
        startSensorFusionEngine()
    }
    private fun calcAndPublishCalibratedSensor(sensorType: SensorType) {
        val data = os.sensorFusion.getFusedSensor(sensorType)
        if(data!=null){
            inertialSensorsListeners.forEachUnlocked {
                it.onSensor(data.type,data.timestamp,data.x,data.y,data.z)
            }
        }
    }
    /**
     * This runs after the engine has taken the same bulk, so each acc, gyro or mag record triggers
     * a read of the engine's fused value for that sensor; other record types are skipped.
     */
    private fun parseCalibratedSensors(data:ByteArray,offset:Int){
        var offset = offset
        while (offset<data.size && data[offset] == 5.toByte()) {
            when (data[offset + 1]) {
                DeviceType.acc.rawValue-> {
                    calcAndPublishCalibratedSensor(SensorType.acc)
                }
                DeviceType.gyro.rawValue ->{
                    calcAndPublishCalibratedSensor(SensorType.gyro)
                }
                DeviceType.mag.rawValue ->{
                    calcAndPublishCalibratedSensor(SensorType.mag)
                }
            }
            offset+=12
        }
    }
    private fun parseDebugSensors(data:ByteArray,offset:Int){
        var offset = offset
        // 12-byte sensor records; the timestamp record carries the high 32 bits of the sensor clock
        while (offset<data.size && data[offset] == 5.toByte()) {
            // The low 32 bits come from the record and the high 32 bits from the last timestamp
            // record; the mask keeps the low part inside 32 bits.
            val ts = lastSensorTsHigh or (dataUtils.byteArrayToUInt(data, offset + 2).toLong() and 0xffffffff)
            val x = dataUtils.byteArrayToShort(data,offset+6)
            val y = dataUtils.byteArrayToShort(data,offset+8)
            val z = dataUtils.byteArrayToShort(data,offset+10)
            when (data[offset + 1]) {
                DeviceType.acc.rawValue->{
                    rawSensorsListeners.forEachUnlocked {
                        it.onSensor(SensorType.acc,ts,x,y,z)
                    }
                }
                DeviceType.gyro.rawValue->{
                    rawSensorsListeners.forEachUnlocked {
                        it.onSensor(SensorType.gyro,ts,x,y,z)
                    }
                }
                DeviceType.mag.rawValue->{
                    rawSensorsListeners.forEachUnlocked {
                        it.onSensor(SensorType.mag,ts,x,y,z)
                    }
                }
                DeviceType.temperature.rawValue->{
                    // Each temperature value is the raw short divided by ten, so a raw 253 becomes
                    // 25.3.
                    val magTemp = x/10f
                    val gyroTemp = y/10f
                    val accTemp = z/10f
                    rawSensorsListeners.forEachUnlocked {
                        it.onTemperature(ts,magTemp,gyroTemp,accTemp)
                    }
                }
                DeviceType.timestamp.rawValue->{
                    val ts = dataUtils.byteArrayToUInt(data, offset + 2).toLong() and 0xffffffff
                    var lastHi = lastSensorTsHigh shr 32
                    // The high word may only stay the same or go up by one. With a stored high
                    // word of 3, a 4 is accepted; a 9 logs a jump, and the high word still becomes
                    // 4.
                    if(ts!=lastHi+1 && ts!=lastHi){
                        os.logger?.warning(TAG,"hi time jump old=$lastHi new=$ts")
                        lastHi+=1
                    }else{
                        lastHi = ts
                    }
                    lastSensorTsHigh =  lastHi shl 32
                }
            }
            offset+=12
        }

    }
    /**
     * Holds the high word already shifted up by 32 bits so it can be ORed into each record's low
     * 32 bits; onDisconnected resets it to 0.
     */
    private var lastSensorTsHigh:Long = 0
    /**
     * Raw records are decoded before the engine takes the bulk, and calibrated values are read
     * after it, so they show this bulk. Each decoding runs only when its listener set is not
     * empty. The return value is the engine's.
     */
    internal fun onSensorBulk(data: ByteArray, offset: Int): Int {
        if(this.rawSensorsListeners.size()>0){
            parseDebugSensors(data,offset)
        }
        val res = os.sensorFusion.onSensorBulk(data,offset)
        if(this.inertialSensorsListeners.size()>0){
            parseCalibratedSensors(data,offset)
        }
        return res
    }
    internal fun getSensorCalibrationData(): String {
        // Decodes the cached bytes as UTF-8 and returns an empty string when no calibration is
        // held.
        return sensorsCalibData?.decodeToString() ?: ""
    }
    override fun start(options: HashSet<String>) {
        super.start(options)

        if (debugSensorsLogFiles()){
            os.logger?.log(TAG, "start: with sensors logging")
            loggerSensors = SensorsDebugFilesLogger()
        }
        if (debugAmbientLogFiles()){
            os.logger?.log(TAG, "start: with ambient logging")
            loggerAmbient = os.systemLogger!!.init("AMBIENT", arrayOf("lux", "brightness_reported", "brightness_adjusted"))
        }
        // With TECH_SUPPORT, an external test reads an integer parameter named after the test and
        // passes it to the engine as its prediction constant; stopping the test sets the
        // parameter's value, or 60000000 when it is missing or not a number.
        if (SDK.TECH_SUPPORT) (sdkInstance as EvsApp).testsHandler.registerExternalTest(object : SystemTest("predictionConst") {
            override fun start(params: HashMap<String, String>?) {
                params?.get(name)?.toIntOrNull()?.let {
                    os.sensorFusion.setPredictionConstant(it.toLong())
                }
            }

            override fun stop(params: HashMap<String, String>?) {
                os.sensorFusion.setPredictionConstant(params?.get(name)?.toLongOrNull()
                    ?: 60000000)
            }
        })
    }
    internal fun debugSensorsLogFiles() : Boolean{
        return (sdkInstance as EvsApp).hasOption("sensorsLogFiles") && os.systemLogger!=null
    }
    internal fun debugAmbientLogFiles() : Boolean{
        return (sdkInstance as EvsApp).hasOption("ambientLogFiles") && os.systemLogger!=null
    }
    /**
     * Turns the inertial sensors off, ends fusion and drops the in-memory calibration and its
     * partial buffer; only the general listeners are cleared, while fusion, inertial and raw
     * listeners stay registered.
     */
    override fun stop() {
        super.stop()
        loggerSensors?.terminate()
        loggerSensors = null
        loggerAmbient = null
        declinationRad = null
        disableInertialSensors()
        terminateSensorsFusionEngine()
        sensorsCalibData = null
        sensorCalibBlob = null
        sensorCalibSize = 0
        listeners.clear()
        if (SDK.TECH_SUPPORT) (sdkInstance as EvsApp).testsHandler.unregisterExternalTest("predictionConst")
    }
    override fun onFailedToConnect() {
        this.onDisconnected()
    }
    /**
     * Drops the in-memory calibration and any partial chunks while the copy in preferences stays,
     * so the next onReady reloads it; the sensor clock's high word starts at zero again.
     */
    override fun onDisconnected() {
        this.sensorsCalibData = null
        this.sensorCalibBlob = null
        this.sensorCalibSize = 0
        this.lastSensorTsHigh = 0
    }
    /**
     * Does nothing while a full calibration is held; otherwise it resets the chunk buffer so the
     * chunks that come back are put together from a clean state.
     */
    internal fun requestSensorsCalibrationData() {
        if(sensorsCalibData!=null) {
            os.logger?.log(TAG, "requestSensorsCalibrationData: already exist")
            return
        }
        os.logger?.warning(TAG, "requestSensorsCalibrationData: requesting...")
        sensorsCalibData = null
        sensorCalibBlob = null
        sensorCalibSize = 0
        (sdkInstance as EvsApp).addToCanvasSendIfNeeded(SendPriority.High) { it.requestSensorsCalibrationData() }
    }
    internal fun onAmbient(ts:Long, lux: Float) {
        // The ambient log line holds lux, the current brightness and the same brightness converted
        // by the display service.
        loggerAmbient?.log("onAmbient","$lux,$glassesBrightness,"+(sdkInstance as EvsApp).displayService.brightnessLinearToGlasses(glassesBrightness))
        listeners.forEachUnlocked { listener->
            listener.onAmbient(lux)
        }
    }
    /**
     * Always false before READY; otherwise it tests the device's bit in systemOnState, using 0
     * when no status data has arrived.
     */
    internal fun isDeviceEnabled(dType:DeviceType) : Boolean{
        if(!READY)return false
        return dType.isSet((sdkInstance as EvsApp).systemStatusData?.systemOnState?.toInt() ?: 0)
    }
    /**
     * Clears both calibrations from memory and from preferences, so the next onReady finds no file
     * and requests it from the new glasses.
     */
    internal fun onNewGlasses(){
        os.logger?.debug(TAG, "onNewGlasses: terminate Sensors Fusion & clearCalibration")
        disableInertialSensors()
        terminateSensorsFusionEngine()
        os.preferences.saveByteArray("SENSOR_CALIBRATION_FILE",null)
        os.preferences.saveString(USER_CALIBRATION_DATA_KEY,null)
        os.preferences.saveLong(USER_CALIBRATION_DATA_TIMESTAMP_KEY,0)
        sensorCalibBlob = null
        sensorsCalibData = null
        sensorUserCalibBlob = null
        sensorCalibSize = 0
    }
}
