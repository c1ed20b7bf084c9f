package oracle.onc;

// Just a utility class that associates a timestamp and a count to a notification
//
class NotificationInformation {

    long timestamp;
    int count=0;

    NotificationInformation(long timestamp) {
        this.timestamp=timestamp;
	count=0;
    }

    int getCount() {
	return count;
    }

    long getTimestamp() {
	return timestamp;
    }

    void addCount() {
	count++;
    }
}
