package renlario.client.commmanager;

/**
 * Marker type for HttpProvider; it declares no methods.
 */
public interface Transport
{
}
