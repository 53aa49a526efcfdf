package UIKit.internal.helpers

import UIKit.widgets.UIElement
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Holds a scale, rotate and translate for one element and combines them with a parent matrix.
 * Matrices are row-major 3x3 arrays of which only the first six entries are ever written; the last
 * row stays 0 0 1.
 */
class EvsTransformer(val uiElement: UIElement) {

    // local, own transformation matrix. This is not the "final" matrix.
    // set or get scale, rotate, translate and the matrix is updated.
    private var rotation       = 0.0F
    private var rotationCenterX = 0.0F
    private var rotationCenterY = 0.0F
    private var translateX      = 0.0F
    private var translateY      = 0.0F
    private var scaleX          = 1.0F
    private var scaleY          = 1.0F
    private var scaleCenterX    = 0.0F
    private var scaleCenterY    = 0.0F
    /**
     * selfDirty marks that the own matrix must be rebuilt; selfEmpty means selfMatrix currently
     * equals the identity.
     */
    private var selfDirty       = true
    private var selfEmpty       = true

    private val selfMatrix = floatArrayOf(1.0F, 0.0F, 0.0F,
                                                  0.0F, 1.0F, 0.0F,
                                                  0.0F, 0.0F, 1.0F
                                              )

    // final transform matrix = parent matrix * local matrix
    private var cachedMatrixisSelf = true // cached matrix holds only the own matrix
    private var cachedMatrixEmpty  = true // cached matrix is the identity
    private val cachedMatrix       = floatArrayOf(1.0F, 0.0F, 0.0F,
        0.0F, 1.0F, 0.0F,
        0.0F, 0.0F, 1.0F
    )

    // scratch matrix used to build the own matrix step by step
    private val scratch = floatArrayOf(1.0F, 0.0F, 0.0F,
                                                  0.0F, 1.0F, 0.0F,
                                                  0.0F, 0.0F, 1.0F
                                              )

    /**
     * Screen position of the element, sampled on every calcTransformMatrix call and added after
     * the matrix in transform.
     */
    private var screenX = 0.0F
    private var screenY = 0.0F

    /**
     * The rotation and scale centers are left as they are; they have no effect while rotation is 0
     * and scale is 1.
     */
    fun reset() {
        rotation        = 0.0F
        translateX      = 0.0F
        translateY      = 0.0F
        scaleX          = 1.0F
        scaleY          = 1.0F
        selfDirty       = true
        selfEmpty       = true
        cachedMatrixEmpty = true
        cachedMatrixisSelf = true
        identity3x3(selfMatrix)
        identity3x3(cachedMatrix)
    }


    // returns the selfMatrix rotation
    // this has nothing to do with excepted "real" rotation
    // and the cachedMatrix
    val rotationSelf: Float get() { return rotation }

    // returns selfMatrix scale-X
    // this has nothing to do with excepted "real" scale-X
    // and the cachedMatrix
    val scaleXSelf  : Float get() { return scaleX }
    // returns selfMatrix scale-Y
    // this has nothing to do with excepted "real" scale-Y
    // and the cachedMatrix
    val scaleYSelf  : Float get() { return scaleY }

    // returns selfMatrix translate-X
    // this has nothing to do with excepted "real" translate-X
    // and the cachedMatrix
    val translateXSelf: Float get() { return translateX }
    // returns selfMatrix translate-Y
    // this has nothing to do to with excepted "real" translate-Y
    // and the cachedMatrix
    val translateYSelf: Float get() { return translateY }

    // return just the current calculated scaling
    fun getScaleX(): Float { return  cachedMatrix[0]/cos(-atan2(cachedMatrix[1],cachedMatrix[0]))   }
    /**
     * Divides by the cosine of the rotation, so the result is unbounded near 90 and 270 degrees,
     * where that cosine approaches zero.
     */
    fun getScaleY(): Float { return  cachedMatrix[4]/cos(-atan2(cachedMatrix[1],cachedMatrix[0]))   }
    fun getTranslateX(): Float { return  cachedMatrix[2]                          }
    fun getTranslateY(): Float { return  cachedMatrix[5]                          }
    /**
     * Degrees from the combined matrix; 57.295776 is 180 / PI, so with entry 1 = -1 and entry 0 =
     * 0 this gives 90.
     */
    val rotate   : Float get() { return -atan2(cachedMatrix[1],cachedMatrix[0]) * 57.295776F }
    /**
     * Only entry 1 is tested, so a pure scale or translate reports no rotation.
     */
    fun hasRotate(): Boolean { return cachedMatrix[1] != 0.0F }



    fun translate(tx: Float, ty: Float) {
        translateX = tx
        translateY = ty
        selfDirty  = true
    }

    fun rotate(deg: Float, centerX: Float, centerY: Float) {
        rotation        = deg
        rotationCenterX = centerX
        rotationCenterY = centerY
        selfDirty       = true
    }

    fun rotate(deg: Float) {
        rotation        = deg
        rotationCenterX = 0.0F
        rotationCenterY = 0.0F
        selfDirty       = true
    }

    fun scale(xScale: Float, yScale: Float) {
        scaleX          = xScale
        scaleY          = yScale
        scaleCenterX    = 0.0F
        scaleCenterY    = 0.0F
        selfDirty       = true
    }

    fun scale(xScale: Float, yScale: Float, centerX: Float, centerY: Float) {
        scaleX          = xScale
        scaleY          = yScale
        scaleCenterX    = centerX
        scaleCenterY    = centerY
        selfDirty       = true
    }

    /**
     * Returns the live array, not a copy; it changes on the next recalculation.
     */
    fun getTransformMatrix(): FloatArray { return cachedMatrix }
    fun isEmpty(): Boolean {                return cachedMatrixEmpty }


    //
    // calculate the transform matrix
    //
    // 1/ an update by self and or parent is required
    // 2a/ calculate self
    // 2b/ calculate matrix by multiply parent and self
    // 3/ if an update is required return true
    //
    fun calcTransformMatrix(parentMatrix: FloatArray?, parentMatrixEmpty: Boolean, parentDirty: Boolean): Boolean {
        // Returns true when the combined matrix may have changed, so callers can pass this on as
        // parentDirty to children.
        var matrixUpdated = false

        screenX = uiElement.getScreenX()
        screenY = uiElement.getScreenY()

        // we don't have to change anything, return as all can be cached already
        // returns "false", no update has been done.
        if (!selfDirty && !parentDirty)
            // Early exit still refreshes screenX and screenY above, so transform always uses the
            // current position.
            return false

        //
        // rebuild the own matrix
        //
        if ( selfDirty) {

            // Reset only when needed, since an empty own matrix already is the identity.
            if (!selfEmpty) {
                // this sets self (avoid set the matrix object)
                identity3x3(selfMatrix)
                selfEmpty = true
            }

            //
            // scale only if not 1.0F
            // Order: first scale
            //
            if (scaleX != 1.0F || scaleY != 1.0F) {
                // Scale about a center: x' = sx*x + cx - sx*cx, e.g. sx = 2 and cx = 10 maps 10 to
                // 10 and 0 to -10.
                scratch[0] = scaleX; scratch[1] = 0.0F  ; scratch[2] = scaleCenterX - scaleX * scaleCenterX
                scratch[3] = 0.0F  ; scratch[4] = scaleY; scratch[5] = scaleCenterY - scaleY * scaleCenterY
                // this adds scale (avoid set the matrix object)
                mul33x33(scratch,
                         selfMatrix,
                         selfMatrix
                )
                selfEmpty = false
            }

            //
            // Order: SECOND, rotate around the rotation center
            //
            if (rotation != 0.0F) { // try to avoid most unneeded calculation as possible
                // Each step left-multiplies, so the order below means scale is applied first, then
                // rotation, then translation.
                val rad = rotation * Math.PI.toFloat() / 180.0F
                val sinx = sin(rad)
                val cosx = cos(rad)
                val icosx = 1.0F - cosx
                // Rotation about a center keeps the center fixed: with angle 90 and center (5,0),
                // the point (5,0) maps to itself.
                scratch[0] = cosx            ; scratch[1] =-sinx; scratch[2] = sinx * rotationCenterY + icosx * rotationCenterX
                scratch[3] = sinx            ; scratch[4] = cosx; scratch[5] =-sinx * rotationCenterX + icosx * rotationCenterY
                mul33x33(scratch,
                         selfMatrix,
                         selfMatrix
                )
                selfEmpty = false
            }

            //
            // Order: last, translate only if not zero
            //
            if (translateX != 0.0F || translateY != 0.0F) {
                scratch[0] = 1.0F; scratch[1] = 0.0F; scratch[2] = translateX
                scratch[3] = 0.0F; scratch[4] = 1.0F; scratch[5] = translateY
                // this adds translate
                mul33x33(scratch,
                         selfMatrix,
                         selfMatrix
                )
                selfEmpty = false
            }
        }

        // a changed own matrix always counts as an update
        matrixUpdated = selfDirty
        // Within an identity parent, an unchanged cachedMatrix is kept unless the own matrix
        // changed or the cache held a parent product.
        if (parentMatrixEmpty) {
            // the parent has a "ident matrix"
            if (selfEmpty) {
                // no self to apply (empty): allways update when "cached" is not empty
                if (!cachedMatrixEmpty) {
                    identity3x3(cachedMatrix)
                    // remember/save cached updated
                    cachedMatrixEmpty  = true
                    cachedMatrixisSelf = true
                    matrixUpdated = true
                }
            } else {
                // selfApplied
                if (!parentDirty) {
                    // only self
                    if (!cachedMatrixisSelf || selfDirty) {
                        copy3x3(selfMatrix, cachedMatrix) // copy/tranfer self to cached
                        matrixUpdated = true
                        cachedMatrixEmpty = false
                        cachedMatrixisSelf = true
                    }
                } else {
                    // parent and self
					
					// correct translate "FIRST"
                    val x = uiElement.getX()
                    val y = uiElement.getY()
                    // The own matrix is shifted to the element's x and y before the parent product
                    // so that rotation and scale of the parent act around its own origin; the
                    // shift is removed afterwards.
                    selfMatrix[2] += x
                    selfMatrix[5] += y
                    mul33x33(parentMatrix!!,
                             selfMatrix,
                             cachedMatrix
                            )
					
                    // undo correction.
                    selfMatrix[2] -= x
                    selfMatrix[5] -= y
                    // Also removed from the result, so cachedMatrix stays relative to the element
                    // position and screenX and screenY are added in transform.
                    cachedMatrix[2] -= x
                    cachedMatrix[5] -= y
					
                    cachedMatrixEmpty  = false
                    cachedMatrixisSelf = false
                    matrixUpdated    = true
                }
            }
        }
        else {
            // the parent has a "set matrix"(not an ident-matrix)

            // correct x + y
            // if we have a translation we need the correct origin
            val x = uiElement.getX()
            val y = uiElement.getY()
            selfMatrix[2] += x
            selfMatrix[5] += y

            // A non-identity parent always forces a product and reports an update, even without a
            // parent change.
            mul33x33(parentMatrix!!,
                     selfMatrix,
                     cachedMatrix
                    )

            // undo correction.
            selfMatrix[2] -= x
            selfMatrix[5] -= y
            cachedMatrix[2] -= x
            cachedMatrix[5] -= y

            cachedMatrixEmpty  = false
            cachedMatrixisSelf = false
            matrixUpdated = true
        }

        // drop the dirty flag(block recalculation)
        selfDirty = false

        return matrixUpdated
    }

    //
    // transform the vector by the given matrix and add x and y as the last step
    //
    fun transform(vector: FloatArray) {

        //
        // self empty?
        //
        if (!cachedMatrixEmpty)
            // An identity cached matrix is skipped; only the screen offset is added.
            map33x21(cachedMatrix, vector, vector)

        vector[0] += screenX
        vector[1] += screenY

    }

    //
    // transform the vector by the given matrix and add x and y as the last step
    //
    fun transform(inVec: FloatArray, outVec: FloatArray, offset: Int = 0) {

        //
        // self empty?
        //
        if (!cachedMatrixEmpty
           )
           {
               // Reads inVec at offset and writes outVec at the same offset.
               map33x21(cachedMatrix, inVec, outVec, offset)
           }

        outVec[offset]   += screenX
        outVec[offset+1] += screenY
    }


    //
    // map the 3x3 matrix on the 2x1 vector m2
    //
    // exepcte
    // m1 a 3x3 matrix, stored in scalar array [9]
    // m2 a 2x1 "vector" (x, y)
    // res (maybe m2, as the res values are set at last "vector = m*vector"
    //
    // a b c      x      a*x + b*y + c
    // d e f    * y =  = d*x + e*y + f
    // g h i      1      g*x + h*y + i
    //                 =  1         as last value of an vector
    internal fun map33x21(m1: FloatArray, m2: FloatArray, res: FloatArray) {
        val x = m1[0] * m2[0] + m1[1] * m2[1] + m1[2] // * 1
        val y = m1[3] * m2[0] + m1[4] * m2[1] + m1[5] // * 1
        res[0] = x
        res[1] = y
        // last value, keep it untouched
    }

    /**
     * Both inputs are read before writing, so res may be the same array as m2.
     */
    internal fun map33x21(m1: FloatArray, m2: FloatArray, res: FloatArray, offset: Int) {
        val m2_0 = m2[offset]
        val m2_1 = m2[offset+1]
        res[offset] = m1[0] * m2_0 + m1[1] * m2_1 + m1[2] // * 1
        res[offset+1] = m1[3] * m2_0 + m1[4] * m2_1 + m1[5] // * 1
        // last value, keep it untouched
    }

    /**
     * Inverts only the affine part; returns false without touching res when the 2x2 determinant is
     * zero.
     */
    internal fun invert33(m: FloatArray, res: FloatArray): Boolean {
        val det = m[0] * m[4] - m[1] * m[3]
        if (det == 0.0F)
            return false

        val invDet = 1.0F / det
        res[0] =   m[4] * invDet
        res[1] = - m[1] * invDet
        res[2] =   ( m[1] * m[5] - m[2] * m[4] ) * invDet
        res[3] = - m[3] * invDet
        res[4] =   m[0] * invDet
        res[5] = - ( m[0] * m[5] - m[3] * m[2] ) * invDet
        return true
    }

    /**
     * Computes m1 * m2 into locals before writing, so res may alias m1 or m2.
     */
    private fun mul33x33(m1: FloatArray, m2: FloatArray, res: FloatArray) {
        val mm0 = m1[0] * m2[0] + m1[1] * m2[3]
        val mm1 = m1[0] * m2[1] + m1[1] * m2[4]
        val mm2 = m1[0] * m2[2] + m1[1] * m2[5] + m1[2]
        //
        val mm3 = m1[3] * m2[0] + m1[4] * m2[3]
        val mm4 = m1[3] * m2[1] + m1[4] * m2[4]
        val mm5 = m1[3] * m2[2] + m1[4] * m2[5] + m1[5]

        res[0] = mm0 ; res[1] = mm1 ; res[2] = mm2
        res[3] = mm3 ; res[4] = mm4 ; res[5] = mm5
        // last value, keep it untouched
    }

    private fun identity3x3(res: FloatArray) {
        res[0] = 1.0F ; res[1] = 0.0F ; res[2] = 0.0F
        res[3] = 0.0F ; res[4] = 1.0F ; res[5] = 0.0F
        // last value, keep it untouched
    }

    private fun copy3x3(from: FloatArray, to: FloatArray) {
                to[0] = from[0] ; to[1] = from[1] ; to[2] = from[2]
                to[3] = from[3] ; to[4] = from[4] ; to[5] = from[5]
                // last value, keep it untouched
    }
}
