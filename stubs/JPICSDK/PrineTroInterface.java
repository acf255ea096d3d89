// Stand-in for the host SDK's driver interface, which no registry serves: the driver's public
// methods that a host calls.
package JPICSDK;

public interface PrineTroInterface {
	void setOwner(PrineTroOwnerInterface owner);
	PrineTroOwnerInterface getOwner();
	boolean request(String uri);
	void setCaching(boolean isCachingOn);
	boolean isCachingOn();
	void setCacheValidTime(long timeout);
	long getCacheValidTime();
	void setCacheSize(int size);
	int getCacheSize();
}
