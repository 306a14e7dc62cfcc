/*
 * Stand-in for the host's response of a page being served. Nothing is written to it here: the
 * request records what the droplet renders.
 */
package atg.servlet;

public class DynamoHttpServletResponse {
}
