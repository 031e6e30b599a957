/*
 * Holds a finger angle and the minimum, maximum and current zoom ratios; nothing here keeps the
 * current ratio between the minimum and maximum.
 */
package renlario.client.protocol.responsecontainers;

public class ResponseObject_ZoomDetails
{
	public double mFingerAngle;
	public float  mMinRatio,mMaxRatio,mCurrentRatio;

    @Override
    public String toString()
    {
		return new StringBuilder().append("ResponseObject_ZoomDetails [mFingerAngle=")
				.append(mFingerAngle)
				.append(", mMinRatio=")
				.append(mMinRatio)
				.append(", mMaxRatio=")
				.append(mMaxRatio)
				.append(", mCurrentRatio=")
				.append(mCurrentRatio)
				.append("]")
				.toString();
    }
}
