package UIKit.interfaces

import UIKit.app.data.SensorType

internal class EvsSensorsFusionManagerStub : IEvsSensorsFusionManager() {
    override fun start() {
        TODO("Not yet implemented")
    }

    override fun stop() {
        TODO("Not yet implemented")
    }


    override fun onSensorBulk(data: ByteArray, offset: Int): Int {
        TODO("Not yet implemented")
    }

    /**
     * The override narrows the return type from LosData? to non-null LosData, which Kotlin allows.
     * It still throws instead of returning.
     */
    override fun getFusedLos(shouldCalcQuaternion: Boolean, shouldCalcYpr: Boolean): LosData {
        TODO("Not yet implemented")
    }

    override fun getFusedSensor(sensorType: SensorType): SensorData {
        TODO("Not yet implemented")
    }

    override fun onSensorsCalibrationData(data: ByteArray, userCalibrationData: ByteArray?, freqHz: Int) {
        TODO("Not yet implemented")
    }

    override var predictionEnabled: Boolean
        get() = TODO("Not yet implemented")
        set(value) = TODO("Not yet implemented")
    /**
     * This is the only member that returns without throwing. Callers that check initialization
     * always get -1 from it.
     */
    override val losInitResult: Int
        get() = -1
    override val userSensorsCalibrationData: String
        get() = TODO("Not yet implemented")
    override val userSensorsCalibrationTimestamp: Long
        get() = TODO("Not yet implemented")

    override fun setPredictionConstant(predictionConst: Long) {
        TODO("Not yet implemented")
    }

    override fun setMagneticDeclination(declinationRad: Float) {
        TODO("Not yet implemented")
    }
}
