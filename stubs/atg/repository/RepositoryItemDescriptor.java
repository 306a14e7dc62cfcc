/*
 * Stand-in for the host's item descriptor interface.
 */
package atg.repository;

public interface RepositoryItemDescriptor {
  String getItemDescriptorName();

  RepositoryPropertyDescriptor getPropertyDescriptor(String pPropertyName);

  String[] getPropertyNames();

  Repository getRepository();
}
