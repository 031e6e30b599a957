/*
 * Holds the fields of one portal request and defines its equality, hashing, text form and a
 * validity check based on the name.
 */
package renlario.client.commmanager;

import android.content.Intent;
import android.os.SystemClock;

public class PortalRequest {
	public int code;
	public String name;
	public String payload;
	public Intent intent;
	public String address;
	public int type;
	public long retryCount;
	public String token;
	public ResponseListener handler;
	/**
	 * Taken from the elapsed-realtime clock at construction, so it counts time since boot.
	 */
	public long createdAt = SystemClock.elapsedRealtime();
	public boolean cancelled;

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PortalRequest)) {
			return false;
		}
		PortalRequest request = (PortalRequest) obj;
		// A null payload matches only another null payload.
		if (payload == null) {
			return isValid() == request.isValid()
					&& name.equals(request.name) && request.payload == null
					&& intent.equals(request.intent) && code == request.code
					&& type == request.type && address.equals(request.address);
		} else {
			return isValid() == request.isValid()
					&& name.equals(request.name)
					&& payload.equals(request.payload)
					&& intent.equals(request.intent) && code == request.code
					&& type == request.type && address.equals(request.address);
		}
	}

	@Override
	public int hashCode() {
		if (!isValid()) {
			return 0;
		} else {
			// The millisecond count is cast to int before multiplying.
			return name.hashCode() * (int) createdAt;
		}
	}

	@Override
	public String toString() {
		if (!isValid()) {
			return "["+ code +"] : Invalid request";
		}
		// The completion flag is a literal, so it always prints false.
		return new StringBuilder("PortalRequest (").append(name).append(
				") completed : ").append(false).toString();
	}

	/**
	 * Valid exactly when a name is set.
	 */
	public boolean isValid() {
		return name != null;
	}
}
