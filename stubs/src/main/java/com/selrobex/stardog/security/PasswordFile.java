// Stands in for the host RDF database server: its password file, which plug-ins are handed but do not read.
package com.selrobex.stardog.security;

public final class PasswordFile {
}
