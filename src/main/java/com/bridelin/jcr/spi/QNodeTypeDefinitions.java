package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.jcr.Consts;
import com.bridelin.jcr.ExceptionMapper;
import com.bridelin.jcr.NameConstants;
import com.bridelin.jcr.PropertyTypeUtils;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidator2;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidatorBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;
import javax.jcr.version.OnParentVersionAction;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.QNodeDefinition;
import org.apache.jackrabbit.spi.QNodeTypeDefinition;
import org.apache.jackrabbit.spi.QPropertyDefinition;
import org.apache.jackrabbit.spi.QValue;

/**
 * this utility class provides convenience methods for building and
 * accessing the immutable {@link QNodeTypeDefinition}s.<br>
 */
public final class QNodeTypeDefinitions
{
    //------------------------------------------------< node type definitions >

    /*
     * builtin node type definitions
     */

    /** node type definitions of the builtin "nt:base" node type */
    public static class NtBase
    {
        /**
         * Each holder passes its own NAME as the first argument of every item-definition factory
         * call and of its DEFINITION, so the declaring type and the node type name stay in step if
         * the constant changes.
         */
        private static final Name NAME = NameConstants.NT_BASE;

        /**
         * Property factory arguments keep one order throughout the file: declaring type, item
         * name, auto-created, mandatory, protected, on-parent-version action, required type,
         * default values (null for none), value constraints (UNCONSTRAINED for none) and
         * multiplicity. jcr:primaryType is auto-created, mandatory and protected, with
         * OPV_COMPUTE.
         */
        public static final QPropertyDefinition PD_JCR_PRIMARYTYPE = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_PRIMARYTYPE, AUTOCREATED, MANDATORY, PROTECTED, OPV_COMPUTE, JcrTypes.PropType.NAME, null, UNCONSTRAINED, SINGLE);

        /**
         * Optional and multi-valued, unlike jcr:primaryType, so a node carrying no mixins has no
         * jcr:mixinTypes value at all.
         */
        public static final QPropertyDefinition PD_JCR_MIXINTYPES = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_MIXINTYPES, NOTAUTOCREATED, OPTIONAL, PROTECTED, OPV_COMPUTE, JcrTypes.PropType.NAME, null, UNCONSTRAINED, MULTIPLE);

        /**
         * Node type factory arguments: name, mixin flag, orderable flag, supertypes, primary item
         * name (null for none), property definitions, child node definitions, a slot that every
         * fixed type leaves null and toQNTD fills with the document class description, and a
         * trailing name array. nt:base has no supertypes, hence the empty array.
         */
        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            NOMIXIN, NOTORDERABLE,
            NameConstants.EMPTY_ARRAY,
            null,
            new QPropertyDefinition[] { PD_JCR_PRIMARYTYPE, PD_JCR_MIXINTYPES },
            NO_CHILDNODEDEFS,
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "nt:childNodeDefinition" node type */
    public static class NtChildNodeDefinition
    {
        private static final Name NAME = NameConstants.NT_CHILDNODEDEFINITION;

        /**
         * Default value for jcr:requiredPrimaryTypes; it is assigned in a static block because the
         * factory's create method declares RepositoryException, which a plain static field
         * initialiser cannot throw.
         */
        private static final QValue QVALUENTBASE;
        /**
         * Must stay above PD_JCR_REQUIREDPRIMARYTYPES: static initialisers run in textual order,
         * so moving this block below would put a null QValue into that definition's default array.
         */
        static
        {
            try
            {
                QVALUENTBASE = QValueFactoryImpl.INSTANCE.create(NameConstants.NT_BASE);
            }
            catch (RepositoryException ex)
            {
                // Rethrown unchecked because a static initialiser may not end with a checked
                // exception; a failure surfaces as ExceptionInInitializerError on the first use of
                // NtChildNodeDefinition.
                throw new RuntimeException(ex);
            }
        }

        /**
         * Value constraints for jcr:onParentVersion: the six action names in upper case, matching
         * the six OPV_ aliases declared at the bottom of the outer class.
         */
        private static final String[] OPV_CONSTRAINTS = new String[]
        {
            "COPY", "VERSION", "INITIALIZE", "COMPUTE", "IGNORE", "ABORT"
        };

        /**
         * Only jcr:name and jcr:defaultPrimaryType are OPTIONAL in this holder; every other
         * property of a child node definition is MANDATORY, and all of them are unprotected with
         * OPV_COPY.
         */
        public static final QPropertyDefinition PD_JCR_NAME = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_NAME, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_COPY, JcrTypes.PropType.NAME, null, UNCONSTRAINED, SINGLE);

        public static final QPropertyDefinition PD_JCR_AUTOCREATED = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_AUTOCREATED, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_COPY, JcrTypes.PropType.BOOLEAN, null, UNCONSTRAINED, SINGLE);

        public static final QPropertyDefinition PD_JCR_MANDATORY = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_MANDATORY, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_COPY, JcrTypes.PropType.BOOLEAN, null, UNCONSTRAINED, SINGLE);

        /**
         * The one property in this holder with real value constraints instead of UNCONSTRAINED,
         * restricting it to the names in OPV_CONSTRAINTS.
         */
        public static final QPropertyDefinition PD_JCR_ONPARENTVERSION = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_ONPARENTVERSION, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_COPY, JcrTypes.PropType.STRING, null, OPV_CONSTRAINTS, SINGLE);

        public static final QPropertyDefinition PD_JCR_PROTECTED = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_PROTECTED, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_COPY, JcrTypes.PropType.BOOLEAN, null, UNCONSTRAINED, SINGLE);

        /**
         * Multi-valued NAME list and the only property here with a default, the single value
         * nt:base held in QVALUENTBASE.
         */
        public static final QPropertyDefinition PD_JCR_REQUIREDPRIMARYTYPES = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_REQUIREDPRIMARYTYPES, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_COPY, JcrTypes.PropType.NAME,
                new QValue[] {  QVALUENTBASE }, UNCONSTRAINED, MULTIPLE);

        public static final QPropertyDefinition PD_JCR_DEFAULTPRIMARYTYPE = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_DEFAULTPRIMARYTYPE, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_COPY, JcrTypes.PropType.NAME, null, UNCONSTRAINED, SINGLE);

        public static final QPropertyDefinition PD_JCR_SAMENAMESIBLINGS = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_SAMENAMESIBLINGS, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_COPY, JcrTypes.PropType.BOOLEAN, null, UNCONSTRAINED, SINGLE);

        /**
         * The eight property definitions are listed in declaration order; this array may only name
         * fields declared above it, since a field declared further down would still be null when
         * this initialiser runs.
         */
        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            NOMIXIN, NOTORDERABLE,
            QNAMES_NT_BASE,
            null,
            new QPropertyDefinition[] {
                PD_JCR_NAME, PD_JCR_AUTOCREATED, PD_JCR_MANDATORY, PD_JCR_ONPARENTVERSION,
                PD_JCR_PROTECTED, PD_JCR_REQUIREDPRIMARYTYPES, PD_JCR_DEFAULTPRIMARYTYPE, PD_JCR_SAMENAMESIBLINGS },
            NO_CHILDNODEDEFS,
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "nt:file" node type */
    public static class NtFile
    {
        private static final Name NAME = NameConstants.NT_FILE;

        /**
         * Supertypes and the required primary types of jcr:content are kept in separate arrays, so
         * changing one leaves the other alone.
         */
        private static final Name[] SUPER = new Name[] { NameConstants.NT_HIERARCHYNODE };
        private static final Name[] CONTENT_REQUIRED = new Name[] { NameConstants.NT_BASE };

        /**
         * Node definition factory arguments: declaring type, name, auto-created, mandatory,
         * protected, on-parent-version action, same-name siblings, default primary type (null
         * here) and required primary types. jcr:content is mandatory and must be of nt:base.
         */
        public static final QNodeDefinition ND_JCR_CONTENT = QNodeDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_CONTENT, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_COPY, NOSAMENAMESIBLINGS, null, CONTENT_REQUIRED);

        /**
         * JCR_CONTENT as primary item must equal ND_JCR_CONTENT's name. The trailing array holds
         * MIX_VERSIONABLE, the only non-empty value of that argument among all definitions built
         * in this file.
         */
        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            NOMIXIN, NOTORDERABLE,
            NtFile.SUPER,
            NameConstants.JCR_CONTENT,
            NO_PROPERTYDEFS,
            new QNodeDefinition[] { ND_JCR_CONTENT },
            null,
            new Name[] { NameConstants.MIX_VERSIONABLE });
    }

    /** node type definitions of the builtin "nt:folder" node type */
    public static class NtFolder
    {
        private static final Name NAME = NameConstants.NT_FOLDER;

        private static final Name[] SUPER = new Name[] { NameConstants.NT_HIERARCHYNODE };
        /**
         * Children of a folder must be of nt:hierarchyNode, which both nt:file and nt:folder name
         * as their supertype, so a folder can hold files and further folders.
         */
        private static final Name[] ALL_REQUIRED = new Name[] { NameConstants.NT_HIERARCHYNODE };

        /**
         * Residual child definition (RESIDUAL is null) with OPV_VERSION, no same-name siblings and
         * no default primary type.
         */
        public static final QNodeDefinition ND_RESIDUAL = QNodeDefinitionImpl.getInstance(
            NAME, RESIDUAL, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_VERSION, NOSAMENAMESIBLINGS, null, ALL_REQUIRED);

        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            NOMIXIN, NOTORDERABLE,
            NtFolder.SUPER,
            null,
            NO_PROPERTYDEFS,
            new QNodeDefinition[] { ND_RESIDUAL },
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "nt:frozenNode" node type */
    public static class NtFrozenNode
    {
        private static final Name NAME = NameConstants.NT_FROZENNODE;

        /**
         * Frozen nodes extend mix:referenceable in addition to nt:base.
         */
        private static final Name[] SUPER = new Name[] { NameConstants.NT_BASE, NameConstants.MIX_REFERENCEABLE };

        /**
         * Every item definition in this holder is PROTECTED with OPV_ABORT; residual children may
         * be of any nt:base type and, unlike nt:folder's, may share names.
         */
        public static final QNodeDefinition ND_RESIDUAL = QNodeDefinitionImpl.getInstance(
            NAME, RESIDUAL, NOTAUTOCREATED, OPTIONAL, PROTECTED, OPV_ABORT, SAMENAMESIBLINGS, null, QNAMES_NT_BASE);

        public static final QPropertyDefinition PD_JCR_FROZENPRIMARYTYPE = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_FROZENPRIMARYTYPE, AUTOCREATED, MANDATORY, PROTECTED, OPV_ABORT, JcrTypes.PropType.NAME, null, UNCONSTRAINED, SINGLE);

        public static final QPropertyDefinition PD_JCR_FROZENMIXINTYPES = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_FROZENMIXINTYPES, NOTAUTOCREATED, OPTIONAL, PROTECTED, OPV_ABORT, JcrTypes.PropType.NAME, null, UNCONSTRAINED, MULTIPLE);

        public static final QPropertyDefinition PD_JCR_FROZENUUID = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_FROZENUUID, AUTOCREATED, MANDATORY, PROTECTED, OPV_ABORT, JcrTypes.PropType.STRING, null, UNCONSTRAINED, SINGLE);

        /**
         * PD_RESIDUAL and PD_RESIDUAL_M differ only in multiplicity, so residual properties match
         * whether single- or multi-valued; UNDEFINED places no restriction on the property type.
         */
        public static final QPropertyDefinition PD_RESIDUAL = QPropertyDefinitionImpl.getInstance(
            NAME, RESIDUAL, NOTAUTOCREATED, OPTIONAL, PROTECTED, OPV_ABORT, JcrTypes.PropType.UNDEFINED, null, UNCONSTRAINED, SINGLE);

        public static final QPropertyDefinition PD_RESIDUAL_M = QPropertyDefinitionImpl.getInstance(
            NAME, RESIDUAL, NOTAUTOCREATED, OPTIONAL, PROTECTED, OPV_ABORT, JcrTypes.PropType.UNDEFINED, null, UNCONSTRAINED, MULTIPLE);

        /**
         * Orderable; among the nt: types only nt:frozenNode and nt:unstructured set this flag.
         */
        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            NOMIXIN, ORDERABLE,
            NtFrozenNode.SUPER,
            null,
            new QPropertyDefinition[] { PD_JCR_FROZENPRIMARYTYPE, PD_JCR_FROZENMIXINTYPES, PD_JCR_FROZENUUID, PD_RESIDUAL, PD_RESIDUAL_M },
            new QNodeDefinition[] { ND_RESIDUAL },
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "nt:hierarchyNode" node type */
    public static class NtHierarchyNode
    {
        private static final Name NAME = NameConstants.NT_HIERARCHYNODE;

        /**
         * The same four names appear in BridelinWfsRoot.SUPER. The wfsresource entry has no static
         * DEFINITION; BridelinWfsResource builds that mixin on each call to
         * getDefinition(Context).
         */
        private static final Name[] SUPER = new Name[]
        {
            NameConstants.NT_BASE, NameConstants.MIX_LOCKABLE, NameConstants.MIX_REFERENCEABLE,
            NameConstants.QN_XYT_WFSRESOURCE
        };

        /**
         * Auto-created but optional, protected, with OPV_INITIALIZE; MixCreated declares
         * jcr:created with exactly these flags, while NtVersion's jcr:created is mandatory and
         * OPV_ABORT.
         */
        public static final QPropertyDefinition PD_JCR_CREATED = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_CREATED, AUTOCREATED, OPTIONAL, PROTECTED, OPV_INITIALIZE, JcrTypes.PropType.DATE, null, UNCONSTRAINED, SINGLE);

        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            NOMIXIN, NOTORDERABLE,
            NtHierarchyNode.SUPER,
            null,
            new QPropertyDefinition[]  { PD_JCR_CREATED },
            NO_CHILDNODEDEFS,
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "nt:nodetype" node type */
    public static class NtNodeType
    {
        private static final Name NAME = NameConstants.NT_NODETYPE;

        /**
         * The same array object as QNAMES_NT_BASE. Reading that outer field first initialises
         * QNodeTypeDefinitions, whose own static initialiser touches no holder, so no
         * initialisation cycle arises between outer and nested classes.
         */
        private static final Name[] SUPER = QNAMES_NT_BASE;

        /**
         * Required types for the two child lists, so each jcr:propertyDefinition child must be an
         * nt:propertyDefinition node and each jcr:childNodeDefinition child an
         * nt:childNodeDefinition node.
         */
        private static final Name[] PD_REQUIRED = new Name[] { NameConstants.NT_PROPERTYDEFINITION };
        private static final Name[] CN_REQUIRED = new Name[] { NameConstants.NT_CHILDNODEDEFINITION };

        /**
         * Same-name siblings are allowed so one node type node can carry several
         * jcr:propertyDefinition children; default and required primary type are the same type.
         */
        public static final QNodeDefinition ND_JCR_PROPERTYDEFINITION = QNodeDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_PROPERTYDEFINITION, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_VERSION, SAMENAMESIBLINGS, NameConstants.NT_PROPERTYDEFINITION, PD_REQUIRED);

        public static final QNodeDefinition ND_JCR_CHILDNODEDEFINITION = QNodeDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_CHILDNODEDEFINITION, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_VERSION, SAMENAMESIBLINGS, NameConstants.NT_CHILDNODEDEFINITION, CN_REQUIRED);

        public static final QPropertyDefinition PD_JCR_NODETYPENAME = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_NODETYPENAME, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_COPY, JcrTypes.PropType.NAME, null, UNCONSTRAINED, SINGLE);

        public static final QPropertyDefinition PD_JCR_SUPERTYPES = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_SUPERTYPES, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_COPY, JcrTypes.PropType.NAME, null, UNCONSTRAINED, MULTIPLE);

        public static final QPropertyDefinition PD_JCR_ISMIXIN = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_ISMIXIN, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_COPY, JcrTypes.PropType.BOOLEAN, null, UNCONSTRAINED, SINGLE);

        public static final QPropertyDefinition PD_JCR_HASORDERABLECHILDNODES = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_HASORDERABLECHILDNODES, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_COPY, JcrTypes.PropType.BOOLEAN, null, UNCONSTRAINED, SINGLE);

        public static final QPropertyDefinition PD_JCR_PRIMARYITEMNAME = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_PRIMARYITEMNAME, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_COPY, JcrTypes.PropType.NAME, null, UNCONSTRAINED, SINGLE);

        /**
         * Only jcr:nodeTypeName and the two boolean flags are MANDATORY; supertypes and primary
         * item name may be absent.
         */
        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            NOMIXIN, NOTORDERABLE,
            NtNodeType.SUPER,
            null,
            new QPropertyDefinition[] { PD_JCR_NODETYPENAME, PD_JCR_SUPERTYPES, PD_JCR_ISMIXIN, PD_JCR_HASORDERABLECHILDNODES, PD_JCR_PRIMARYITEMNAME },
            new QNodeDefinition[] { ND_JCR_PROPERTYDEFINITION, ND_JCR_CHILDNODEDEFINITION },
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "nt:propertyDefinition" node type */
    public static class NtPropertyDefinition
    {
        private static final Name NAME = NameConstants.NT_PROPERTYDEFINITION;

        /**
         * Same six action names as in NtChildNodeDefinition, kept as a separate array in each
         * holder.
         */
        private static final String[] OPV_CONSTRAINTS = new String[]
        {
            "COPY", "VERSION", "INITIALIZE", "COMPUTE", "IGNORE", "ABORT"
        };

        /**
         * Accepted values of jcr:requiredType, ten property type names upper-cased with
         * Locale.ENGLISH so the result does not depend on the default locale; a Turkish default
         * locale, for example, would turn i into a dotted capital I.
         */
        private static final String[] RT_CONSTRAINTS = new String[]
        {
            JcrTypes.PropType.STRING.toString().toUpperCase(Locale.ENGLISH),
            JcrTypes.PropType.BINARY.toString().toUpperCase(Locale.ENGLISH),
            JcrTypes.PropType.LONG.toString().toUpperCase(Locale.ENGLISH),
            JcrTypes.PropType.DOUBLE.toString().toUpperCase(Locale.ENGLISH),
            JcrTypes.PropType.BOOLEAN.toString().toUpperCase(Locale.ENGLISH),
            JcrTypes.PropType.DATE.toString().toUpperCase(Locale.ENGLISH),
            JcrTypes.PropType.NAME.toString().toUpperCase(Locale.ENGLISH),
            JcrTypes.PropType.PATH.toString().toUpperCase(Locale.ENGLISH),
            JcrTypes.PropType.REFERENCE.toString().toUpperCase(Locale.ENGLISH),
            JcrTypes.PropType.UNDEFINED.toString().toUpperCase(Locale.ENGLISH)
        };

        public static final QPropertyDefinition PD_JCR_NAME = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_NAME, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_COPY, JcrTypes.PropType.NAME, null, UNCONSTRAINED, SINGLE);

        public static final QPropertyDefinition PD_JCR_AUTOCREATED = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_AUTOCREATED, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_COPY, JcrTypes.PropType.BOOLEAN, null, UNCONSTRAINED, SINGLE);

        public static final QPropertyDefinition PD_JCR_MANDATORY = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_MANDATORY, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_COPY, JcrTypes.PropType.BOOLEAN, null, UNCONSTRAINED, SINGLE);

        public static final QPropertyDefinition PD_JCR_ONPARENTVERSION = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_ONPARENTVERSION, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_COPY, JcrTypes.PropType.STRING, null, OPV_CONSTRAINTS, SINGLE);

        public static final QPropertyDefinition PD_JCR_PROTECTED = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_PROTECTED, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_COPY, JcrTypes.PropType.BOOLEAN, null, UNCONSTRAINED, SINGLE);

        /**
         * Constrained by RT_CONSTRAINTS, whose strings are derived from PropType.toString at class
         * initialisation, so changing a PropType's string form changes what this property accepts.
         */
        public static final QPropertyDefinition PD_JCR_REQUIREDTYPE = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_REQUIREDTYPE, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_COPY, JcrTypes.PropType.STRING, null, RT_CONSTRAINTS, SINGLE);

        public static final QPropertyDefinition PD_JCR_VALUECONSTRAINTS = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_VALUECONSTRAINTS, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_COPY, JcrTypes.PropType.STRING, null, UNCONSTRAINED, MULTIPLE);

        /**
         * UNDEFINED and multi-valued, as the default values of a property definition may be of any
         * type and more than one.
         */
        public static final QPropertyDefinition PD_JCR_DEFAULTVALUES = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_DEFAULTVALUES, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_COPY, JcrTypes.PropType.UNDEFINED, null, UNCONSTRAINED, MULTIPLE);

        /**
         * Like the other boolean flags of a property definition, jcr:multiple is mandatory,
         * unprotected and copied on parent version.
         */
        public static final QPropertyDefinition PD_JCR_MULTIPLE = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_MULTIPLE, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_COPY, JcrTypes.PropType.BOOLEAN, null, UNCONSTRAINED, SINGLE);

        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            NOMIXIN, NOTORDERABLE,
            QNAMES_NT_BASE,
            null,
            new QPropertyDefinition[]
            {
                PD_JCR_NAME, PD_JCR_AUTOCREATED, PD_JCR_MANDATORY, PD_JCR_ONPARENTVERSION,
                PD_JCR_PROTECTED, PD_JCR_REQUIREDTYPE, PD_JCR_VALUECONSTRAINTS, PD_JCR_DEFAULTVALUES, PD_JCR_MULTIPLE
            },
            NO_CHILDNODEDEFS,
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "nt:resource" node type */
    public static class NtResource
    {
        private static final Name NAME = NameConstants.NT_RESOURCE;

        /**
         * nt:resource extends mix:referenceable besides nt:base, as nt:frozenNode, nt:version and
         * nt:versionHistory also do.
         */
        private static final Name[] SUPER = new Name[] { NameConstants.NT_BASE, NameConstants.MIX_REFERENCEABLE };

        public static final QPropertyDefinition PD_JCR_ENCODING = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_ENCODING, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_COPY, JcrTypes.PropType.STRING, null, UNCONSTRAINED, SINGLE);

        public static final QPropertyDefinition PD_JCR_MIMETYPE = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_MIMETYPE, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_COPY, JcrTypes.PropType.STRING, null, UNCONSTRAINED, SINGLE);

        /**
         * jcr:data is the only BINARY property definition in this file and is named below as the
         * primary item of nt:resource.
         */
        public static final QPropertyDefinition PD_JCR_DATA = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_DATA, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_COPY, JcrTypes.PropType.BINARY, null, UNCONSTRAINED, SINGLE);

        /**
         * OPV_IGNORE, unlike the other nt:resource properties which use OPV_COPY; MixLastModified
         * declares jcr:lastModified with the same four flags.
         */
        public static final QPropertyDefinition PD_JCR_LASTMODIFIED = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_LASTMODIFIED, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_IGNORE, JcrTypes.PropType.DATE, null, UNCONSTRAINED, SINGLE);

        /**
         * JCR_DATA as primary item must equal PD_JCR_DATA's name.
         */
        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            NOMIXIN, NOTORDERABLE,
            NtResource.SUPER,
            NameConstants.JCR_DATA,
            new QPropertyDefinition[] { PD_JCR_ENCODING, PD_JCR_MIMETYPE, PD_JCR_DATA, PD_JCR_LASTMODIFIED },
            NO_CHILDNODEDEFS,
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "nt:unstructured" node type */
    public static class NtUnstructured
    {
        private static final Name NAME = NameConstants.NT_UNSTRUCTURED;

        /**
         * Residual children of any nt:base type with same-name siblings and OPV_VERSION; the
         * default primary type is nt:unstructured itself.
         */
        private static final QNodeDefinition ND_RESIDUAL = QNodeDefinitionImpl.getInstance(
            NAME, RESIDUAL, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_VERSION, SAMENAMESIBLINGS, NameConstants.NT_UNSTRUCTURED, QNAMES_NT_BASE);

        /**
         * Paired with PD_RESIDUAL so residual properties match whether multi-valued or
         * single-valued.
         */
        private static final QPropertyDefinition PD_RESIDUAL_M = QPropertyDefinitionImpl.getInstance(
            NAME, RESIDUAL, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_COPY, JcrTypes.PropType.UNDEFINED, null, UNCONSTRAINED, MULTIPLE);

        /**
         * Declared after PD_RESIDUAL_M, but both sit above DEFINITION, which lists the
         * multi-valued one first.
         */
        private static final QPropertyDefinition PD_RESIDUAL = QPropertyDefinitionImpl.getInstance(
            NAME, RESIDUAL, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_COPY, JcrTypes.PropType.UNDEFINED, null, UNCONSTRAINED, SINGLE);

        /**
         * Orderable, so children of an unstructured node keep a defined order.
         */
        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            NOMIXIN, ORDERABLE,
            QNAMES_NT_BASE,
            null,
            new QPropertyDefinition[]  { PD_RESIDUAL_M, PD_RESIDUAL },
            new QNodeDefinition[] { ND_RESIDUAL },
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "nt:version" node type */
    public static class NtVersion
    {
        private static final Name NAME = NameConstants.NT_VERSION;

        private static final Name[] SUPER = new Name[] { NameConstants.NT_BASE, NameConstants.MIX_REFERENCEABLE };

        /**
         * Optional, protected single child that must be of nt:frozenNode; OPV_ABORT like every
         * item of this holder.
         */
        public static final QNodeDefinition ND_JCR_FROZENNODE = QNodeDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_FROZENNODE, NOTAUTOCREATED, OPTIONAL, PROTECTED, OPV_ABORT, NOSAMENAMESIBLINGS, null, new Name[]  { NameConstants.NT_FROZENNODE });

        public static final QPropertyDefinition PD_JCR_CREATED = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_CREATED, AUTOCREATED, MANDATORY, PROTECTED, OPV_ABORT, JcrTypes.PropType.DATE, null, UNCONSTRAINED, SINGLE);

        /**
         * REFERENCE values constrained by the string form of NT_VERSION; PD_JCR_SUCCESSORS below
         * uses the same constraint, each building its own one-element array.
         */
        public static final QPropertyDefinition PD_JCR_PREDECESSORS = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_PREDECESSORS, NOTAUTOCREATED, OPTIONAL, PROTECTED, OPV_ABORT, JcrTypes.PropType.REFERENCE, null, new String[] { NameConstants.NT_VERSION.toString() }, MULTIPLE);

        public static final QPropertyDefinition PD_JCR_SUCCESSORS = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_SUCCESSORS, NOTAUTOCREATED, OPTIONAL, PROTECTED, OPV_ABORT, JcrTypes.PropType.REFERENCE, null, new String[] { NameConstants.NT_VERSION.toString() }, MULTIPLE);

        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            NOMIXIN, NOTORDERABLE,
            NtVersion.SUPER,
            null,          // no primary item
            new QPropertyDefinition[] { PD_JCR_CREATED, PD_JCR_PREDECESSORS, PD_JCR_SUCCESSORS },
            new QNodeDefinition[] { ND_JCR_FROZENNODE },
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "nt:versionHistory" node type */
    public static class NtVersionHistory
    {
        private static final Name NAME = NameConstants.NT_VERSIONHISTORY;

        private static final Name[] SUPER = new Name[] { NameConstants.NT_BASE, NameConstants.MIX_REFERENCEABLE };
        private static final Name[] QNAMES_VERSION = new Name[] { NameConstants.NT_VERSION };
        private static final Name[] QNAMES_VERSIONLABELS = new Name[] { NameConstants.NT_VERSIONLABELS };

        /**
         * Auto-created, mandatory root version of type nt:version; ND_JCR_VERSIONLABELS is built
         * the same way for the labels child of type nt:versionLabels.
         */
        public static final QNodeDefinition ND_JCR_ROOTVERSION = QNodeDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_ROOTVERSION, AUTOCREATED, MANDATORY, PROTECTED, OPV_ABORT, NOSAMENAMESIBLINGS, NameConstants.NT_VERSION, QNAMES_VERSION);

        public static final QNodeDefinition ND_JCR_VERSIONLABELS = QNodeDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_VERSIONLABELS, AUTOCREATED, MANDATORY, PROTECTED, OPV_ABORT, NOSAMENAMESIBLINGS, NameConstants.NT_VERSIONLABELS, QNAMES_VERSIONLABELS);

        /**
         * Further versions are residual nt:version children without same-name siblings, so each
         * version child needs a distinct name.
         */
        public static final QNodeDefinition ND_RESIDUAL = QNodeDefinitionImpl.getInstance(
            NAME, RESIDUAL, NOTAUTOCREATED, OPTIONAL, PROTECTED, OPV_ABORT, NOSAMENAMESIBLINGS, NameConstants.NT_VERSION, QNAMES_VERSION);

        /**
         * jcr:versionableUuid is declared as STRING, not REFERENCE, and is auto-created, mandatory
         * and protected.
         */
        public static final QPropertyDefinition PD_JCR_VERSIONABLEUUID = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_VERSIONABLEUUID, AUTOCREATED, MANDATORY, PROTECTED, OPV_ABORT, JcrTypes.PropType.STRING, null, UNCONSTRAINED, SINGLE);

        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            NOMIXIN, NOTORDERABLE,
            NtVersionHistory.SUPER,
            null,
            new QPropertyDefinition[] { PD_JCR_VERSIONABLEUUID },
            new QNodeDefinition[] { ND_JCR_ROOTVERSION, ND_JCR_VERSIONLABELS, ND_RESIDUAL },
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "nt:versionLabels" node type */
    public static class NtVersionLabels
    {
        private static final Name NAME = NameConstants.NT_VERSIONLABELS;

        /**
         * Residual, protected, single-valued REFERENCE properties constrained to nt:version, so
         * each label property holds one reference.
         */
        public static final QPropertyDefinition PD_RESIDUAL = QPropertyDefinitionImpl.getInstance(
            NAME, RESIDUAL, NOTAUTOCREATED, OPTIONAL, PROTECTED, OPV_ABORT, JcrTypes.PropType.REFERENCE, null, new String[] { NameConstants.NT_VERSION.toString() }, SINGLE);

        /**
         * No child node definitions, so a version labels node carries only these label properties.
         */
        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            NOMIXIN, NOTORDERABLE,
            QNAMES_NT_BASE,
            null,
            new QPropertyDefinition[] { PD_RESIDUAL },
            NO_CHILDNODEDEFS,
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /*
     * node type definitions of "mix:" builtin mixins
     */

    /** node type definitions of the builtin "mix:created" mixin node type */
    public static class MixCreated
    {
        /**
         * mix:created has no NameConstants entry and is built from the mix namespace URI and local
         * name through Consts.NF once, when this holder initialises.
         */
        private static final Name NAME = Consts.NF.create(Name.NS_MIX_URI, "created");

        public static final QPropertyDefinition PD_JCR_CREATED = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_CREATED, AUTOCREATED, OPTIONAL, PROTECTED, OPV_INITIALIZE, JcrTypes.PropType.DATE, null, UNCONSTRAINED, SINGLE);

        /**
         * jcr:createdBy is likewise built from the jcr namespace URI; it is an auto-created,
         * protected STRING with OPV_INITIALIZE.
         */
        public static final QPropertyDefinition PD_JCR_CREATEDBY = QPropertyDefinitionImpl.getInstance(
            NAME, Consts.NF.create(Name.NS_JCR_URI, "createdBy"), AUTOCREATED, OPTIONAL, PROTECTED, OPV_INITIALIZE, JcrTypes.PropType.STRING, null, UNCONSTRAINED, SINGLE);

        /**
         * Mixin with no supertypes and no child node definitions.
         */
        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            MIXIN, NOTORDERABLE,
            NameConstants.EMPTY_ARRAY,
            null,
            new QPropertyDefinition[] { PD_JCR_CREATED, PD_JCR_CREATEDBY },
            NO_CHILDNODEDEFS,
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "mix:lastModified" mixin node type */
    public static class MixLastModified
    {
        private static final Name NAME = Consts.NF.create(Name.NS_MIX_URI, "lastModified");

        public static final QPropertyDefinition PD_JCR_LASTMODIFIED = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_LASTMODIFIED, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_IGNORE, JcrTypes.PropType.DATE, null, UNCONSTRAINED, SINGLE);

        /**
         * jcr:lastModifiedBy is auto-created, optional and protected with OPV_INITIALIZE, whereas
         * jcr:lastModified above is mandatory, unprotected and ignored on parent version.
         */
        public static final QPropertyDefinition PD_JCR_LASTMODIFIEDBY = QPropertyDefinitionImpl.getInstance(
            NAME, Consts.NF.create(Name.NS_JCR_URI, "lastModifiedBy"), AUTOCREATED, OPTIONAL, PROTECTED, OPV_INITIALIZE, JcrTypes.PropType.STRING, null, UNCONSTRAINED, SINGLE);

        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            MIXIN, NOTORDERABLE,
            NameConstants.EMPTY_ARRAY,
            null,
            new QPropertyDefinition[] { PD_JCR_LASTMODIFIED, PD_JCR_LASTMODIFIEDBY },
            NO_CHILDNODEDEFS,
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "mix:lockable" mixin node type */
    public static class MixLockable
    {
        private static final Name NAME = NameConstants.MIX_LOCKABLE;

        /**
         * mix:lockable extends the xyt wfslockable mixin, so the lock refresh and timeout
         * definitions of BridelinWfsLockable come along with it.
         */
        private static final Name[] SUPER = new Name[] { NameConstants.QN_XYT_WFSLOCKABLE };

        /**
         * Lock owner and the deep flag are optional, protected and OPV_IGNORE.
         */
        public static final QPropertyDefinition PD_JCR_LOCKOWNER = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_LOCKOWNER, NOTAUTOCREATED, OPTIONAL, PROTECTED, OPV_IGNORE, JcrTypes.PropType.STRING, null, UNCONSTRAINED, SINGLE);

        public static final QPropertyDefinition PD_JCR_LOCKISDEEP = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_LOCKISDEEP, NOTAUTOCREATED, OPTIONAL, PROTECTED, OPV_IGNORE, JcrTypes.PropType.BOOLEAN, null, UNCONSTRAINED, SINGLE);

        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            MIXIN, NOTORDERABLE,
            MixLockable.SUPER,
            null,
            new QPropertyDefinition[] { PD_JCR_LOCKOWNER, PD_JCR_LOCKISDEEP },
            NO_CHILDNODEDEFS,
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "mix:title" mixin node type */
    public static class MixTitle
    {
        private static final Name NAME = Consts.NF.create(Name.NS_MIX_URI, "title");

        /**
         * Title and description are optional, unprotected STRING properties copied on parent
         * version, both named through Consts.NF.
         */
        public static final QPropertyDefinition PD_JCR_DESCRIPTION = QPropertyDefinitionImpl.getInstance(
            NAME, Consts.NF.create(Name.NS_JCR_URI, "description"), NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_COPY, JcrTypes.PropType.STRING, null, UNCONSTRAINED, SINGLE);

        public static final QPropertyDefinition PD_JCR_TITLE = QPropertyDefinitionImpl.getInstance(
            NAME, Consts.NF.create(Name.NS_JCR_URI, "title"), NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_COPY, JcrTypes.PropType.STRING, null, UNCONSTRAINED, SINGLE);

        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            MIXIN, NOTORDERABLE,
            NameConstants.EMPTY_ARRAY,
            null,
            new QPropertyDefinition[] { PD_JCR_DESCRIPTION, PD_JCR_TITLE },
            NO_CHILDNODEDEFS,
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "mix:mimeType" mixin node type */
    public static class MixMimeType
    {
        private static final Name NAME = Consts.NF.create(Name.NS_MIX_URI, "mimeType");

        /**
         * Same flags as jcr:encoding and jcr:mimeType in NtResource, with jcr:mimeType mandatory
         * in both.
         */
        public static final QPropertyDefinition PD_JCR_ENCODING = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_ENCODING, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_COPY, JcrTypes.PropType.STRING, null, UNCONSTRAINED, SINGLE);

        public static final QPropertyDefinition PD_JCR_MIMETYPE = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_MIMETYPE, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_COPY, JcrTypes.PropType.STRING, null, UNCONSTRAINED, SINGLE);

        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            MIXIN, NOTORDERABLE,
            NameConstants.EMPTY_ARRAY,
            null,
            new QPropertyDefinition[] { PD_JCR_ENCODING, PD_JCR_MIMETYPE },
            NO_CHILDNODEDEFS,
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "mix:referenceable" mixin node type */
    public static class MixReferenceable
    {
        private static final Name NAME = NameConstants.MIX_REFERENCEABLE;

        /**
         * jcr:uuid is auto-created, mandatory and protected with OPV_INITIALIZE, single-valued and
         * without default.
         */
        public static final QPropertyDefinition PD_JCR_UUID = QPropertyDefinitionImpl.getInstance(
            NAME,
            NameConstants.JCR_UUID,
            AUTOCREATED,
            MANDATORY,
            PROTECTED,
            OPV_INITIALIZE,
            JcrTypes.PropType.STRING,
            null,
            UNCONSTRAINED,
            SINGLE);

        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            MIXIN, NOTORDERABLE,
            NameConstants.EMPTY_ARRAY,
            null,
            new QPropertyDefinition[] { PD_JCR_UUID },
            NO_CHILDNODEDEFS,
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "mix:versionable" mixin node type */
    public static class MixVersionable
    {
        private static final Name NAME = NameConstants.MIX_VERSIONABLE;

        /**
         * Default for jcr:isCheckedOut; built in the static block below for the same reason as
         * QVALUENTBASE, and that block must stay above PD_JCR_ISCHECKEDOUT.
         */
        private static final QValue QVALUETRUE;
        static
        {
            try
            {
                // Created from the string true together with the BOOLEAN type code returned by
                // getJcrType.
                QVALUETRUE = QValueFactoryImpl.INSTANCE.create("true", JcrTypes.PropType.BOOLEAN.getJcrType());
            }
            catch (RepositoryException ex)
            {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Reference constrained to nt:versionHistory and copied on parent version, whereas
         * jcr:baseVersion below is ignored.
         */
        public static final QPropertyDefinition PD_JCR_VERSIONHISTORY = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_VERSIONHISTORY, NOTAUTOCREATED, MANDATORY, PROTECTED, OPV_COPY, JcrTypes.PropType.REFERENCE, null, new String[] { NameConstants.NT_VERSIONHISTORY.toString() }, SINGLE);

        public static final QPropertyDefinition PD_JCR_BASEVERSION = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_BASEVERSION, NOTAUTOCREATED, MANDATORY, PROTECTED, OPV_IGNORE, JcrTypes.PropType.REFERENCE, null, new String[] { NameConstants.NT_VERSION.toString() }, SINGLE);

        /**
         * The only auto-created property of this mixin; its default QVALUETRUE makes a node start
         * as checked out when it becomes versionable.
         */
        public static final QPropertyDefinition PD_JCR_ISCHECKEDOUT = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_ISCHECKEDOUT, AUTOCREATED, MANDATORY, PROTECTED, OPV_IGNORE, JcrTypes.PropType.BOOLEAN, new QValue[] { QVALUETRUE }, UNCONSTRAINED, SINGLE);

        public static final QPropertyDefinition PD_JCR_PREDECESSORS = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_PREDECESSORS, NOTAUTOCREATED, MANDATORY, PROTECTED, OPV_COPY, JcrTypes.PropType.REFERENCE, null, new String[] { NameConstants.NT_VERSION.toString() }, MULTIPLE);

        /**
         * Optional with OPV_ABORT, unlike the other four properties here, which are mandatory.
         */
        public static final QPropertyDefinition PD_JCR_MERGEFAILED = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_MERGEFAILED, NOTAUTOCREATED, OPTIONAL, PROTECTED, OPV_ABORT, JcrTypes.PropType.REFERENCE, null, new String[] { NameConstants.NT_VERSION.toString() }, MULTIPLE);

        /**
         * mix:versionable extends mix:referenceable, so versionable nodes also get jcr:uuid.
         */
        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            MIXIN, NOTORDERABLE,
            new Name[] { NameConstants.MIX_REFERENCEABLE },
            null,
            new QPropertyDefinition[]
            {
                PD_JCR_VERSIONHISTORY, PD_JCR_BASEVERSION, PD_JCR_ISCHECKEDOUT,
                PD_JCR_PREDECESSORS, PD_JCR_MERGEFAILED
            },
            NO_CHILDNODEDEFS,
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /*
     * bridelin internal node type definitions
     */

    /** node type definitions of the builtin "xyt:wfsnodetypes" node type */
    public static class BridelinWfsNodeTypes
    {
        private static final Name NAME = NameConstants.QN_XYT_WFSNODETYPES;

        /**
         * Protected residual children without same-name siblings whose default and required type
         * are both nt:nodetype.
         */
        public static final QNodeDefinition ND_RESIDUAL = QNodeDefinitionImpl.getInstance(
            NAME, RESIDUAL, NOTAUTOCREATED, OPTIONAL, PROTECTED, OPV_ABORT, NOSAMENAMESIBLINGS, NameConstants.NT_NODETYPE,  new Name[] { NameConstants.NT_NODETYPE });

        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            NOMIXIN, NOTORDERABLE,
            QNAMES_NT_BASE,
            null,
            NO_PROPERTYDEFS,
            new QNodeDefinition[] { ND_RESIDUAL },
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "xyt:wfsresource" mixin node type */
    public static final class BridelinWfsResource
    {
        private static final Name NAME = NameConstants.QN_XYT_WFSRESOURCE;

        /**
         * Returns the shared DEFAULT_PROPDEFS array whatever the context, so every definition from
         * getDefinition(Context) lists the same twenty residual property definitions; the declared
         * exceptions are the ones getDefinition(Context) handles.
         */
        private static QPropertyDefinition[] computePropertyDefs(Context context) throws BridelinException, RepositoryException
        {
            return DEFAULT_PROPDEFS;
        }

        /**
         * Finds the prebuilt residual definition matching a storage-server property: the JCR type
         * from PropertyTypeUtils.fromWfs, OPV_COPY when the property is versioned and OPV_IGNORE
         * otherwise, and multiple when isMultiple reports so. Example: a versioned, non-list
         * property mapped to LONG matches DEFAULT_PROPDEFS[4], the first of LONG's four entries.
         */
        public static QPropertyDefinition getDefinition(PropertyDefinition propertyDefinition)
        {
            JcrTypes.PropType jcrType = PropertyTypeUtils.fromWfs(propertyDefinition.getDatatype());
            for (QPropertyDefinition propDef : DEFAULT_PROPDEFS)
            {
                if ((propDef.getRequiredType() == jcrType.getJcrType()) &&
                    (propDef.getOnParentVersion() == (propertyDefinition.isVersioned() ? OPV_COPY : OPV_IGNORE)) &&
                    (propDef.isMultiple() == (isMultiple(propertyDefinition) == MULTIPLE)))
                {
                    return propDef;
                }
            }
            // Reached only when no entry matched, which is the case for any mapped type outside
            // TYPES, such as BINARY, NAME or PATH.
            throw new RuntimeException("should not occur)");
        }

        /**
         * Builds a fresh mixin definition on every call, unlike the static DEFINITION fields of
         * the other nested classes. A BridelinException is rethrown as the exception ExceptionMapper
         * produces.
         */
        public static QNodeTypeDefinition getDefinition(Context context) throws RepositoryException
        {
            // computePropertyDefs runs inside the try, so its BridelinException goes through
            // ExceptionMapper as well.
            try
            {
                return QNodeTypeDefinitionImpl.getInstance(
                    NAME,
                    MIXIN, NOTORDERABLE,
                    NameConstants.EMPTY_ARRAY,
                    null,
                    computePropertyDefs(context),
                    NO_CHILDNODEDEFS,
                    null,
                    NameConstants.EMPTY_ARRAY);
            }
            catch (BridelinException ex)
            {
                // ExceptionMapper.map converts the storage-server exception into one this method
                // can throw.
                throw ExceptionMapper.map(ex);
            }
        }

        /**
         * The five property types that get residual definitions; their order fixes the layout of
         * DEFAULT_PROPDEFS, and the array must be declared above the static block because static
         * initialisers run in textual order.
         */
        private static final JcrTypes.PropType[] TYPES = {
            JcrTypes.PropType.STRING, JcrTypes.PropType.LONG, JcrTypes.PropType.DOUBLE, JcrTypes.PropType.DATE, JcrTypes.PropType.BOOLEAN
        };

        private static final QPropertyDefinition[] DEFAULT_PROPDEFS;
        static
        {
            // per type: single and multiple, each for copied and ignored on parent version
            int size = 4 * TYPES.length;
            // Five types times four variants gives twenty slots, filled in groups of four in TYPES
            // order: copy-single, copy-multiple, ignore-single, ignore-multiple. STRING occupies 0
            // to 3, LONG 4 to 7, DOUBLE 8 to 11, DATE 12 to 15 and BOOLEAN 16 to 19.
            DEFAULT_PROPDEFS = new QPropertyDefinition[size];
            int pos = 0;
            // pos advances once per assignment and ends at exactly size; adding a variant per type
            // means raising the multiplier above, or the next write runs past the array.
            for (JcrTypes.PropType type : TYPES)
            {
                DEFAULT_PROPDEFS[pos++] = QPropertyDefinitionImpl.getInstance(
                    NAME, RESIDUAL, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_COPY, type, null, UNCONSTRAINED, SINGLE);
                DEFAULT_PROPDEFS[pos++] = QPropertyDefinitionImpl.getInstance(
                    NAME, RESIDUAL, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_COPY, type, null, UNCONSTRAINED, MULTIPLE);
                DEFAULT_PROPDEFS[pos++] = QPropertyDefinitionImpl.getInstance(
                    NAME, RESIDUAL, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_IGNORE, type, null, UNCONSTRAINED, SINGLE);
                DEFAULT_PROPDEFS[pos++] = QPropertyDefinitionImpl.getInstance(
                    NAME, RESIDUAL, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_IGNORE, type, null, UNCONSTRAINED, MULTIPLE);
            }
        }

        private BridelinWfsResource()
        {
        }
    }

    /** node type definitions derived from the document classes of a virtual server */
    public static final class BridelinDocumentResource
    {
        /**
         * Builds one node type definition per document class of the virtual server. The HashSet
         * does not keep the order in which ClassificationManager returns the classes. A
         * BridelinException from the lookup or from converting any single class fails the whole
         * call.
         */
        public static Set<QNodeTypeDefinition> getAllDocumentClasses(Context context, VirtualServer virtualServer) throws RepositoryException
        {
            // A RepositoryException from toQNTD is not caught here and propagates unchanged; only
            // BridelinException is mapped.
            try
            {
                Set<QNodeTypeDefinition> result = new HashSet<QNodeTypeDefinition>();
                for (DocumentClass docClass : ClassificationManager.getAllDocumentClasses(virtualServer, context))
                {
                    result.add(toQNTD(docClass, context));
                }
                return result;

            }
            catch (BridelinException ex)
            {
                throw ExceptionMapper.map(ex);
            }
        }

        /**
         * Returns null when ClassificationManager finds no document class of that name, otherwise
         * its converted node type; lookup failures are mapped as in getAllDocumentClasses.
         */
        @CheckForNull
        public static QNodeTypeDefinition getDocumentClass(Context context, VirtualServer virtualServer, String name) throws RepositoryException
        {
            try
            {
                DocumentClass dc = ClassificationManager.findDocumentClass(name, virtualServer, context);
                return dc == null ? null : toQNTD(dc, context);
            }
            catch (BridelinException ex)
            {
                throw ExceptionMapper.map(ex);
            }
        }

        /**
         * Turns one document class into a primary, non-orderable node type that extends nt:file
         * and the wfsresource mixin. Each document class property becomes one single-valued
         * property definition, even for datatypes isMultiple would treat as lists, with mandatory
         * taken from the class property and everything else from its PropertyDefinition.
         */
        private static QNodeTypeDefinition toQNTD(DocumentClass documentClass, Context context) throws BridelinException, RepositoryException
        {
            // The namespace comes from the document class's own virtual server, not from a caller
            // argument, and the local name is the class name.
            Name name = Consts.NF.create(ClassificationManager.getDocumentClassPropertyNamespace(documentClass.getVirtualServer()), documentClass.getName());
            DocumentClassProperty[] props = documentClass.getDocumentClassProperties();
            QPropertyDefinition[] propDefs = new QPropertyDefinition[props.length];
            // Index i pairs each class property with its slot, so propDefs keeps the order of
            // getDocumentClassProperties; an empty property array yields a type with no property
            // definitions of its own.
            for (int i = 0; i < propDefs.length; ++i)
            {
                // The definition is fetched with the caller's context; its validator then supplies
                // both the constraints and the defaults below.
                PropertyDefinition pd = props[i].getDefinition(context);
                String[] valueConstraints = getValueConstraints(pd);
                QValue[] defaults = getValueDefaults(pd);
                // Item name from PropertyInfoImpl.getNameForPropertyDefinition, protection from
                // isProtected, on-parent-version COPY or IGNORE from the versioned flag (the same
                // rule BridelinWfsResource.getDefinition matches on), and the required type from
                // PropertyTypeUtils.fromWfs.
                propDefs[i] = QPropertyDefinitionImpl.getInstance(
                    name, PropertyInfoImpl.getNameForPropertyDefinition(pd), NOTAUTOCREATED, props[i].isMandatory() ? MANDATORY : OPTIONAL, isProtected(pd),
                    pd.isVersioned() ? OPV_COPY : OPV_IGNORE, PropertyTypeUtils.fromWfs(pd.getDatatype()), defaults, valueConstraints, SINGLE);
            }

            // The eighth argument is the document class description, the one place in this file
            // where that slot is not null.
            return QNodeTypeDefinitionImpl.getInstance(
                name,
                NOMIXIN, NOTORDERABLE,
                new Name[] { NameConstants.NT_FILE,  NameConstants.QN_XYT_WFSRESOURCE },
                null,
                propDefs,
                NO_CHILDNODEDEFS,
                documentClass.getDescription(),
                NameConstants.EMPTY_ARRAY);
        }

        private BridelinDocumentResource()
        {
        }
    }

    /** node type definitions of the builtin "xyt:wfslockable" mixin node type */
    public static class BridelinWfsLockable
    {
        /**
         * Both lock properties are optional, protected and OPV_IGNORE; mix:lockable names this
         * mixin as its supertype.
         */
        private static final Name NAME = NameConstants.QN_XYT_WFSLOCKABLE;

        public static final QPropertyDefinition PD_XYT_LOCKREFRESHED = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.QN_XYT_LOCKREFRESHED, NOTAUTOCREATED, OPTIONAL, PROTECTED, OPV_IGNORE, JcrTypes.PropType.DATE, null, UNCONSTRAINED, SINGLE);

        public static final QPropertyDefinition PD_XYT_LOCKTIMEOUT = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.QN_XYT_LOCKTIMEOUT, NOTAUTOCREATED, OPTIONAL, PROTECTED, OPV_IGNORE, JcrTypes.PropType.LONG, null, UNCONSTRAINED, SINGLE);

        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            MIXIN, NOTORDERABLE,
            NameConstants.EMPTY_ARRAY,
            null,
            new QPropertyDefinition[]  { PD_XYT_LOCKREFRESHED, PD_XYT_LOCKTIMEOUT },
            NO_CHILDNODEDEFS,
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "xyt:wfsroot" node type */
    public static class BridelinWfsRoot
    {
        private static final Name NAME = NameConstants.QN_XYT_WFSROOT;

        /**
         * Same four supertypes as nt:hierarchyNode, although wfsroot does not extend
         * nt:hierarchyNode itself.
         */
        private static final Name[] SUPER =  new Name[]
        {
            NameConstants.NT_BASE, NameConstants.MIX_LOCKABLE, NameConstants.MIX_REFERENCEABLE,
            NameConstants.QN_XYT_WFSRESOURCE
        };

        /**
         * Mandatory, unprotected jcr:system child that must be of the xyt wfssystem type and is
         * ignored on parent version.
         */
        public static final QNodeDefinition ND_JCR_SYSTEM = QNodeDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_SYSTEM, NOTAUTOCREATED, MANDATORY, UNPROTECTED, OPV_IGNORE, NOSAMENAMESIBLINGS, NameConstants.QN_XYT_WFSSYSTEM, new Name[] { NameConstants.QN_XYT_WFSSYSTEM });

        /**
         * Other root children default to nt:folder but may be of any nt:base type, without
         * same-name siblings.
         */
        public static final QNodeDefinition ND_RESIDUAL = QNodeDefinitionImpl.getInstance(
            NAME, RESIDUAL, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_VERSION, NOSAMENAMESIBLINGS, NameConstants.NT_FOLDER, QNAMES_NT_BASE);

        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            NOMIXIN, NOTORDERABLE,
            BridelinWfsRoot.SUPER,
            null,
            NO_PROPERTYDEFS,
            new QNodeDefinition[] { ND_JCR_SYSTEM, ND_RESIDUAL },
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "xyt:wfssystem" node type */
    public static class BridelinWfsSystem
    {
        private static final Name NAME = NameConstants.QN_XYT_WFSSYSTEM;

        /**
         * The first of three fixed children of the system node (node types, version storage, user
         * storage), each mandatory, protected, OPV_ABORT and of its matching xyt type.
         */
        public static final QNodeDefinition ND_JCR_NODETYPES = QNodeDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_NODETYPES, NOTAUTOCREATED, MANDATORY, PROTECTED, OPV_ABORT, NOSAMENAMESIBLINGS, NameConstants.QN_XYT_WFSNODETYPES, new Name[] { NameConstants.QN_XYT_WFSNODETYPES });

        public static final QNodeDefinition ND_JCR_VERSIONSTORAGE = QNodeDefinitionImpl.getInstance(
            NAME, NameConstants.JCR_VERSIONSTORAGE, NOTAUTOCREATED, MANDATORY, PROTECTED, OPV_ABORT, NOSAMENAMESIBLINGS, NameConstants.QN_XYT_WFSVERSIONSTORAGE, new Name[] { NameConstants.QN_XYT_WFSVERSIONSTORAGE });

        public static final QNodeDefinition ND_XYT_USERSTORAGE = QNodeDefinitionImpl.getInstance(
            NAME, NameConstants.XYT_USERSTORAGE, NOTAUTOCREATED, MANDATORY, PROTECTED, OPV_ABORT, NOSAMENAMESIBLINGS, NameConstants.QN_XYT_WFSUSERSTORAGE, new Name[] { NameConstants.QN_XYT_WFSUSERSTORAGE });

        /**
         * Private unlike the three above; any other child of the system node defaults to
         * nt:unstructured, allows same-name siblings and is not protected.
         */
        private static final QNodeDefinition ND_RESIDUAL = QNodeDefinitionImpl.getInstance(
            NAME, RESIDUAL, NOTAUTOCREATED, OPTIONAL, UNPROTECTED, OPV_IGNORE, SAMENAMESIBLINGS, NameConstants.NT_UNSTRUCTURED, QNAMES_NT_BASE);

        /**
         * Orderable, and the only xyt type here with that flag.
         */
        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            NOMIXIN, ORDERABLE,
            QNAMES_NT_BASE,
            null,
            NO_PROPERTYDEFS,
            new QNodeDefinition[] { ND_JCR_NODETYPES, ND_JCR_VERSIONSTORAGE, ND_XYT_USERSTORAGE, ND_RESIDUAL },
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "xyt:wfsversionstorage" node type */
    public static class BridelinWfsVersionStorage
    {
        private static final Name NAME = NameConstants.QN_XYT_WFSVERSIONSTORAGE;

        /**
         * Protected residual children of the version storage node, each an nt:versionHistory
         * without same-name siblings.
         */
        public static final QNodeDefinition ND_RESIDUAL = QNodeDefinitionImpl.getInstance(
            NAME, RESIDUAL, NOTAUTOCREATED, OPTIONAL, PROTECTED, OPV_ABORT, NOSAMENAMESIBLINGS, NameConstants.NT_VERSIONHISTORY, new Name[] { NameConstants.NT_VERSIONHISTORY });

        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            NOMIXIN, NOTORDERABLE,
            QNAMES_NT_BASE,
            null,
            NO_PROPERTYDEFS,
            new QNodeDefinition[] { ND_RESIDUAL },
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "xyt:wfsuser" node type */
    public static class BridelinWfsUser
    {
        private static final Name NAME = NameConstants.QN_XYT_WFSUSER;

        /**
         * Home directory as an optional, protected PATH value ignored on parent version.
         */
        public static final QPropertyDefinition PD_XYT_HOMEDIRECTORY = QPropertyDefinitionImpl.getInstance(
            NAME, NameConstants.QN_XYT_HOMEDIRECTORY, NOTAUTOCREATED, OPTIONAL, PROTECTED, OPV_IGNORE, JcrTypes.PropType.PATH, null, UNCONSTRAINED, SINGLE);

        /**
         * Passes a fresh empty child definition array instead of the shared NO_CHILDNODEDEFS; both
         * are empty.
         */
        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            NOMIXIN, NOTORDERABLE,
            QNAMES_NT_BASE,
            null,
            new QPropertyDefinition[] { PD_XYT_HOMEDIRECTORY },
            new QNodeDefinition[0],
            null,
            NameConstants.EMPTY_ARRAY);
    }

    /** node type definitions of the builtin "xyt:wfsuserstorage" node type */
    public static class BridelinWfsUserStorage
    {
        private static final Name NAME = NameConstants.QN_XYT_WFSUSERSTORAGE;

        /**
         * The user storage node holds only protected residual children of the xyt wfsuser type.
         */
        public static final QNodeDefinition ND_RESIDUAL = QNodeDefinitionImpl.getInstance(
            NAME, RESIDUAL, NOTAUTOCREATED, OPTIONAL, PROTECTED, OPV_ABORT, NOSAMENAMESIBLINGS, NameConstants.QN_XYT_WFSUSER, new Name[] { NameConstants.QN_XYT_WFSUSER });

        public static final QNodeTypeDefinition DEFINITION = QNodeTypeDefinitionImpl.getInstance(
            NAME,
            NOMIXIN, NOTORDERABLE,
            QNAMES_NT_BASE,
            null,
            NO_PROPERTYDEFS,
            new QNodeDefinition[] { ND_RESIDUAL },
            null,
            NameConstants.EMPTY_ARRAY);
    }

    //-----------------------------------------------------< private constants >

    private static final int OPV_COPY = OnParentVersionAction.COPY;
    /**
     * Aliases of the OnParentVersionAction codes; as compile-time constants they are inlined into
     * each holder rather than read at run time.
     */
    private static final int OPV_VERSION = OnParentVersionAction.VERSION;
    private static final int OPV_INITIALIZE = OnParentVersionAction.INITIALIZE;
    private static final int OPV_COMPUTE = OnParentVersionAction.COMPUTE;
    private static final int OPV_IGNORE = OnParentVersionAction.IGNORE;
    private static final int OPV_ABORT = OnParentVersionAction.ABORT;

    /**
     * Aliases for the enum flags each factory takes, so call sites read as AUTOCREATED or
     * NOTAUTOCREATED rather than bare TRUE or FALSE.
     */
    private static final JcrTypes.AutoCreated AUTOCREATED = JcrTypes.AutoCreated.TRUE;
    private static final JcrTypes.AutoCreated NOTAUTOCREATED = JcrTypes.AutoCreated.FALSE;

    private static final JcrTypes.Mandatory MANDATORY = JcrTypes.Mandatory.TRUE;
    private static final JcrTypes.Mandatory OPTIONAL = JcrTypes.Mandatory.FALSE;

    private static final JcrTypes.Mixin MIXIN = JcrTypes.Mixin.TRUE;
    private static final JcrTypes.Mixin NOMIXIN = JcrTypes.Mixin.FALSE;

    /**
     * isMultiple returns these same enum constants, which getDefinition(PropertyDefinition)
     * compares with MULTIPLE by identity.
     */
    private static final JcrTypes.Multiple MULTIPLE = JcrTypes.Multiple.TRUE;
    private static final JcrTypes.Multiple SINGLE = JcrTypes.Multiple.FALSE;

    private static final JcrTypes.Orderable ORDERABLE = JcrTypes.Orderable.TRUE;
    private static final JcrTypes.Orderable NOTORDERABLE = JcrTypes.Orderable.FALSE;

    /**
     * isProtected returns JcrTypes.Protected constants directly; they are the same objects as
     * these aliases.
     */
    private static final JcrTypes.Protected PROTECTED = JcrTypes.Protected.TRUE;
    private static final JcrTypes.Protected UNPROTECTED = JcrTypes.Protected.FALSE;

    private static final JcrTypes.SameNameSiblings SAMENAMESIBLINGS = JcrTypes.SameNameSiblings.TRUE;
    private static final JcrTypes.SameNameSiblings NOSAMENAMESIBLINGS = JcrTypes.SameNameSiblings.FALSE;

    /**
     * Shared empty arrays passed by holders that declare no child node or property definitions of
     * their own.
     */
    private static final QNodeDefinition[] NO_CHILDNODEDEFS = new QNodeDefinition[0];
    private static final QPropertyDefinition[] NO_PROPERTYDEFS = new QPropertyDefinition[0];
    /**
     * Supertype list for every type that extends only nt:base; NtNodeType.SUPER refers to this
     * very array.
     */
    private static final Name[] QNAMES_NT_BASE = new Name[] { NameConstants.NT_BASE };

    /**
     * Item name given to every residual definition in this file, so the factories receive null in
     * the name position for those.
     */
    private static final Name RESIDUAL = null;

    /**
     * Empty value-constraints array for unconstrained definitions; getValueConstraints also starts
     * from it and hands it to toArray as the element type.
     */
    private static final String[] UNCONSTRAINED = new String[0];

    /**
     * Registers a header string with ClassVersionCache when the outer class initialises.
     */
    static
    {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/QNodeTypeDefinitions.java#39 $");
    }

    private QNodeTypeDefinitions()
    {
    }

    //------------------------------------------------------------< private >---

    private static JcrTypes.Multiple isMultiple(PropertyDefinition propertyDefinition)
    {
        // Returns TRUE only for the six datatype codes listed; getDefinition(PropertyDefinition)
        // relies on it for matching, while toQNTD always builds single-valued definitions.
        int type = propertyDefinition.getDatatype();
        // list datatypes of the storage server
        return (type == 8 || type == 4
            || type == 10 || type == 2
            || type == 6 || type == 12)
            ? JcrTypes.Multiple.TRUE : JcrTypes.Multiple.FALSE;
    }

    private static JcrTypes.Protected isProtected(PropertyDefinition propertyDefinition)
    {
        // A property the storage server lets be written outside its API stays unprotected; every
        // other property becomes protected.
        return propertyDefinition.isWriteableOutsideAPI() ? JcrTypes.Protected.FALSE : JcrTypes.Protected.TRUE;
    }

    /**
     * Converts the value choices of a PropertyDefinitionValidatorBase into JCR constraint strings
     * chosen by datatype code: 3 gives merged inclusive ranges of parsed longs, 11 one-point
     * ranges, 9 and 1 exact-match patterns, and 7 or any other code nothing. Without such a
     * validator, or when the choices are null, the result is UNCONSTRAINED.
     */
    private static String[] getValueConstraints(PropertyDefinition propertyDef) throws BridelinException
    {
        String[] valueConstraints = UNCONSTRAINED;
        PropertyDefinitionValidator2 validator = propertyDef.getPropertyDefinitionValidator2();
        // Only PropertyDefinitionValidatorBase offers getValueChoices; any other validator leaves
        // the property unconstrained.
        if (validator != null && validator instanceof PropertyDefinitionValidatorBase)
        {
            PropertyDefinitionValidatorBase validatorBase = (PropertyDefinitionValidatorBase) validator;
            if (propertyDef.getDatatype() == 3)
            {
                // Example: choices 5, 1, 2, 3, 7 sort to 1, 2, 3, 5, 7 and produce [1, 3], [5, 5]
                // and [7, 7].
                Object[] choices = validatorBase.getValueChoices();
                if (choices != null)
                {
                    // consecutive values are merged into one range
                    Arrays.sort(choices);
                    List<String> list = new ArrayList<String>();
                    // from and to bound the run being built; both stay null until the first value
                    // is read.
                    Long from = null;
                    Long to = null;
                    for (Object constraint : choices)
                    {
                        // Each choice is parsed from its string form, so a choice that is not a
                        // long throws NumberFormatException.
                        long value = Long.parseLong(constraint.toString());
                        if (from == null)
                        {
                            from = to = value;
                        }
                        else if (to + 1 == value)
                        {
                            // The value continues the run by exactly one, so only its upper bound
                            // moves.
                            to = value;
                        }
                        else
                        {
                            // A gap closes the run as an inclusive bracketed range, and the
                            // current value starts a new one.
                            list.add("[" + from + ", " + to + "]");
                            from = to = value;
                        }
                    }
                    // The last run is still open after the loop and is added here.
                    list.add("[" + from + ", " + to + "]");
                    // The zero-length UNCONSTRAINED only supplies the element type; the list
                    // always holds at least one range here, so toArray returns a new array and the
                    // shared constant stays empty.
                    valueConstraints = list.toArray(UNCONSTRAINED);
                }
            }
            else if (propertyDef.getDatatype() == 11)
            {
                Object[] choices = validatorBase.getValueChoices();
                if (choices != null)
                {
                    // Each choice becomes a range with equal bounds, for example 2.5 gives [2.5,
                    // 2.5]; there is no sorting or merging, so the order follows the validator.
                    valueConstraints = new String[choices.length];
                    for (int i = 0; i < valueConstraints.length; ++i)
                    {
                        String choice = choices[i].toString();
                        valueConstraints[i] = "[" + choice + ", " + choice + "]";
                    }
                }
            }
            else if (propertyDef.getDatatype() == 7)
            {
                // boolean choices are not mapped to constraints
            }
            else if (propertyDef.getDatatype() == 9 ||
                     propertyDef.getDatatype() == 1)
            {
                Object[] choices = validatorBase.getValueChoices();
                if (choices != null)
                {
                    // Each choice becomes a regular expression from getPattern that matches that
                    // exact string.
                    valueConstraints = new String[choices.length];
                    for (int i = 0; i < valueConstraints.length; ++i)
                    {
                        String choice = choices[i].toString();
                        valueConstraints[i] = getPattern(choice);
                    }
                }
            }
        }
        // Every branch that found no choices falls through with UNCONSTRAINED.
        return valueConstraints;
    }

    /**
     * Returns at most one default, typed by the same datatype codes as getValueConstraints: 3
     * parsed as a long, 11 as a double, 7 as a BOOLEAN from its string, 9 and 1 as a STRING. Null
     * means no default, which covers a missing or other validator, a null default value and any
     * other datatype.
     */
    @CheckForNull
    private static QValue[] getValueDefaults(PropertyDefinition propertyDef) throws BridelinException, RepositoryException
    {
        QValue[] defaults = null;
        PropertyDefinitionValidator2 validator = propertyDef.getPropertyDefinitionValidator2();
        if (validator != null && validator instanceof PropertyDefinitionValidatorBase)
        {
            PropertyDefinitionValidatorBase validatorBase = (PropertyDefinitionValidatorBase) validator;
            if (propertyDef.getDatatype() == 3)
            {
                Object defaultValue = validatorBase.getDefaultValue();
                if (defaultValue != null)
                {
                    // Parsed from the default's string form; a non-numeric default throws
                    // NumberFormatException, not RepositoryException.
                    defaults = new QValue[]
                        {
                            QValueFactoryImpl.INSTANCE.create(Long.parseLong(defaultValue.toString()))
                        };
                }
            }
            else if (propertyDef.getDatatype() == 11)
            {
                Object defaultValue = validatorBase.getDefaultValue();
                if (defaultValue != null)
                {
                    // Parsed with Double.parseDouble, so a default such as 2.5 becomes a double
                    // value and an unparsable one throws NumberFormatException.
                    defaults = new QValue[]
                        {
                            QValueFactoryImpl.INSTANCE.create(Double.parseDouble(defaultValue.toString()))
                        };
                }
            }
            else if (propertyDef.getDatatype() == 7)
            {
                Object defaultValue = validatorBase.getDefaultValue();
                if (defaultValue != null)
                {
                    // Boolean defaults go through the factory's string conversion, which declares
                    // RepositoryException, passed on to the caller.
                    defaults = new QValue[]
                        {
                            QValueFactoryImpl.INSTANCE.create(defaultValue.toString(), JcrTypes.PropType.BOOLEAN.getJcrType())
                        };
                }
            }
            else if (propertyDef.getDatatype() == 9 ||
                     propertyDef.getDatatype() == 1)
            {
                Object defaultValue = validatorBase.getDefaultValue();
                if (defaultValue != null)
                {
                    // String defaults are kept as their toString form with the STRING type code.
                    defaults = new QValue[]
                        {
                            QValueFactoryImpl.INSTANCE.create(defaultValue.toString(), JcrTypes.PropType.STRING.getJcrType())
                        };
                }
            }
        }
        return defaults;
    }

    /**
     * Example: Report7 is returned unchanged, while a.b is wrapped by Pattern.quote into \Qa.b\E
     * so the dot matches only itself.
     */
    private static String getPattern(String value)
    {
        boolean needsQuoting = false;
        for (int i = 0; i < value.length(); ++i)
        {
            // quote unless the value is purely alphanumeric
            char c = value.charAt(i);
            // The ranges are ASCII only, so a letter such as é also triggers quoting.
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
            {
                continue;
            }
            // Scanning goes on after a hit; one character outside the ranges is enough to quote
            // the whole value.
            needsQuoting = true;
        }
        return needsQuoting ? Pattern.quote(value) : value;
    }
}
