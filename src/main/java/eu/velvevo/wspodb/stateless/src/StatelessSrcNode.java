/*
 * Maps a workspace's source tree onto database records, so that each node wraps one content value
 * (IValueSrcContent) and resolves its children, status, stream body, lifecycle and role extensions
 * from that value. Nodes are built on the fly by findChild and the listing methods, each linked to
 * the node that produced it, so status checks, role inheritance and saves walk up that parent
 * chain. Every write ends in save, which stamps the last modification and user, persists the
 * record in a transaction, registers new children in their parent's value and then cascades the
 * save to every ancestor. Status -1 counts as absent or trashed, 1 as a file and 2 as a folder.
 */
package eu.velvevo.wspodb.stateless.src;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.copymove.ICopyMoveAspect;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;
import com.velvevo.src.feature.roles.IRolesSpecifier;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.tasks.SrcFeatureTasks;
import com.velvevo.src.helpers.lnk.ISrcNodeLnk;
import com.velvevo.src.helpers.lnk.SrcNodeLnkBase;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.collections.ListFilterBase;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableSortedMap;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.config.WspOdb_Perms;
import eu.velvevo.wspodb.struct.IValueLifeCycle;
import eu.velvevo.wspodb.struct.IValueRolesSpecifier;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueItemLinks;
import eu.velvevo.wspodb.struct.lib.ValueRolesSpecifier;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinkKeyAct;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinksAct;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Node backed by a single value: the master, writable, status and body accessors all return
 * fMasterValue, so subclasses that split these zones only need to override the four accessors.
 */
public class StatelessSrcNode extends SrcNodeLnkBase implements ICopyMoveAspect, ILifeCycleAspect, IRolesCurrentUser {

	/**
	 * Key under which getAspect hands back the node itself, letting copy, move and role code reach
	 * the database-backed API from a plain ISrcNode.
	 */
	public static final ISrcAspectDef<StatelessSrcNode> STATELESSSRCNODE_ASPECT_TYPE = new SrcAspectDef<>(StatelessSrcNode.class);

	/** Refuse to overwrite an already used target when a derivation workspace is in the chain. */
	public static boolean sDenyMoveInDrv = true;
	/** La version du node actuelle : La lastModif le plus récent de l'arbre issu de ce node */
	protected IValueSrcContent<?> fMasterValue;

	/**
	 * May be null on child nodes; getWspDef then borrows the parent's definition.
	 */
	protected OdbWspDefinition fWspDef;

	/**
	 * Set by saveMaster when a new record was put into its parent's child map; getDepthAdds counts
	 * these up the chain.
	 */
	protected boolean fAddedInParent;
	/**
	 * Set by forceSrcUri; children of such a node report themselves as air nodes and are not
	 * registered in it when saved.
	 */
	protected boolean fIsParentFake;

	public StatelessSrcNode(IValueSrcContent pValue, OdbWspDefinition pWspDef) {
		// A null value is replaced by an empty-named value with no record, so later calls never
		// face a null master value.
		setMasterValue(pValue == null ? createNullValue() : pValue);
		fWspDef = pWspDef;
	}

	/**
	 * Returns the node itself for the role, copy/move, lifecycle and own-type aspects. The file
	 * path aspect yields a String that may be null, and each roles-specifier request builds a new
	 * RolesSpecifier, which creates the extension if it is missing.
	 */
	@Override
	public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
		if (pDefinition == SrcFeatureRoles.USERROLES_ASPECT)
			return (T) this;
		if (pDefinition == SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE)
			return (T) getFilePathContent();
		if (pDefinition == STATELESSSRCNODE_ASPECT_TYPE)
			return (T) this;
		if (pDefinition == ICopyMoveAspect.TYPE)
			return (T) this;
		if (pDefinition == SrcFeatureRoles.ROLESSPECIFIER_ASPECT)
			return (T) new RolesSpecifier();
		if (pDefinition == ILifeCycleAspect.TYPE)
			return (T) this;
		if (pDefinition == SrcFeatureRoles.EXTPOINTS_ASPECT)
			return (T) fWspDef.getWspProvider().getExtPoints();
		return super.getAspect(pDefinition);
	}

	@Override
	protected ISrcNodeLnk findChild(String pChildName) {
		// A missing child still yields a node: a fresh unsaved record holding a value named after
		// the child, whose status marks it as absent until it is created and saved.
		IValueSrcContent vVal = getMasterValue().getChild(pChildName);
		if (vVal == null) {
			IRecordStruct<IValue<?>> vRecord = (IRecordStruct<IValue<?>>) getMasterValue().getDb().newInstance();
			vVal = (IValueSrcContent) getMasterValue().getStruct().toValue(pChildName, vRecord);
			vRecord.setValue(vVal);
		}
		return createChildNode(vVal).setNodeLnkParent(this);
	}

	protected StatelessSrcNode createChildNode(IValueSrcContent<?> pValue) {
		return new StatelessSrcNode(pValue, fWspDef);
	}

	/**
	 * Placeholder value with an empty name and no record, used after removal and for a null
	 * constructor argument.
	 */
	protected IValueSrcContent createNullValue() {
		return WspOdbTypes.SRC_CONTENT.toValue("", null);
	}

	@Override
	protected String getOriginalContentName() {
		return getMasterValue().getContentName();
	}

	@Override
	public boolean createAsFile(Object... pOptions) throws Exception {
		// Returns false unless the node is absent or trashed (inherited status -1). setStatus(1)
		// may first turn absent ancestors into folders; the old body is reset, and any live
		// children left from a former folder are removed in cascade.
		IValueSrcContent<?> vSrcValue = getWritableValue(true);
		if (getContentStatus() != -1) return false;
		setStatus(1);
		vSrcValue.resetContent();
		Iterator<IValueSrcContent<?>> vIt = getMasterValue().getChildrenIterator();
		while (vIt.hasNext()) {
			IValueSrcContent<?> vValueNode = vIt.next();
			if (vValueNode.getContentStatus() != -1) {
				// Il faut virer complètement cet enfant en cascade
				createChildNode(vValueNode).removeSrc();
			}
		}
		save(true);
		return true;
	}

	@Override
	public boolean createAsFolder(Object... pOptions) throws Exception {
		// Same precondition as createAsFile: only an absent or trashed node can become a folder.
		if (getContentStatus() != -1) return false;
		initAsFolder(null);
		// Must run before save so the copied roles specifier is persisted in the same write.
		copyPropsOnCreateFolder(pOptions);
		save(true);
		return true;
	}

	/**
	 * Sets status 2 first, which may recursively turn absent ancestors into folders, then clears
	 * the body and removes every live child except the one passed in. That child is compared by
	 * source URI, because setStatus calls this from a child whose own creation triggered the
	 * conversion.
	 */
	protected void initAsFolder(StatelessSrcNode pChildToExclude) {
		setStatus(2);
		IValueSrcContent<?> vSrcValue = getMasterValue();
		vSrcValue.resetContent();
		Iterator<IValueSrcContent<?>> vIt = vSrcValue.getChildrenIterator();
		while (vIt.hasNext()) {
			IValueSrcContent<?> vValueNode = vIt.next();
			if (vValueNode.getContentStatus() != -1) {
				try {
					StatelessSrcNode vChild = createChildNode(vValueNode);
					if (pChildToExclude != null && pChildToExclude.getSrcUri().equals(vChild.getSrcUri())) {
						continue;
					}
					// Each removal failure is logged and skipped, so one bad child does not stop
					// the others from being removed.
					vChild.removeSrc();
				} catch (Exception e) {
					LogMgr.publishException(e);
				}
			}
		}
	}

	/**
	 * When the folder is created as the target of a move (option "moveFrom"), the source node's
	 * roles specifier is duplicated onto this node; otherwise nothing is copied.
	 */
	protected void copyPropsOnCreateFolder(Object[] pOptions) {
		ISrcNode vMoveFrom = (ISrcNode) Options.get(pOptions, "moveFrom");
		if (vMoveFrom != null) {
			StatelessSrcNode vSrcFrom = (StatelessSrcNode) vMoveFrom.getAspect(STATELESSSRCNODE_ASPECT_TYPE);
			if (vSrcFrom != null) {
				IValueSrcContent<?> vValueSrcFrom = vSrcFrom.getWritableValue(false);
				if (vValueSrcFrom != null) {
					IValue<ValueRolesSpecifier> vRolesFrom = vValueSrcFrom.getExtension(WspOdbTypes.ROLES_SPECIFIER);
					if (vRolesFrom != null) {
						// reprendre les roles specifier du precedent folder
						IValue<ValueRolesSpecifier> vRolesTo = this.getWritableValue(true).getOrCreateExtension(WspOdbTypes.ROLES_SPECIFIER);
						vRolesTo.copyFrom(vRolesFrom, IValue.CopyObjective.forDuplicate);
					}
				}
			}
		}
	}

	@Override
	public long getContentSize() {
		// A node with no body blob (a folder or an absent node) reports size 0.
		ValueBlob vBlob = getDefaultContentBody().getContent();
		if (vBlob == null) return 0;
		return vBlob.getLength();
	}

	/**
	 * Status is inherited: a trashed ancestor makes every descendant report -1, even if its own
	 * stored status is 1 or 2. Example: trashing folder a makes a/b/c.txt return -1 although
	 * c.txt's record still holds 1.
	 */
	@Override
	public int getContentStatus() {
		int vStatus = getDefaultContentStatus().getContentStatus();
		if (vStatus == -1) return -1;
		StatelessSrcNode vParent = (StatelessSrcNode) getNodeLnkParent();
		while (vParent != null) {
			if (vParent.getDefaultContentStatus().getContentStatus() == -1) return -1;
			vParent = (StatelessSrcNode) vParent.getNodeLnkParent();
		}
		return vStatus;
	}

	/** @return <li>-1 if the node is not in the trash
	 *         <li>1 if trashed with its content
	 *         <li>2 if trashed without content
	 */
	public int getContentStatusInTrash() {
		// Uses the inherited status, so a node under a trashed folder also counts as in the trash;
		// the blob's presence then decides 1 or 2.
		int vStatus = getContentStatus();
		if (vStatus != -1) return -1;
		ValueBlob vBlob = getDefaultContentBody().getContent();
		return vBlob != null && vBlob.isExist() ? 1 : 2;
	}

	@Override
	public long getLastModif() {
		return getDefaultContentStatus().getLastModif();
	}

	/**
	 * Reads the same field as getLastModif, but cannot be redefined by subclasses overriding
	 * getLastModif.
	 */
	public long getLastModifNode() {
		return getDefaultContentStatus().getLastModif();
	}

	public String getLastUser() {
		return getDefaultContentBody().getLastUser();
	}

	@Override
	public long getTreeLastModif() {
		// Latest modification anywhere in the subtree, as stored on the status value rather than
		// computed by a walk.
		return getDefaultContentStatus().getTreeLastModif();
	}

	@Override
	public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren) {
		if (pListToAppend == null) pListToAppend = new ArrayList<>();
		Iterator<IValueSrcContent<?>> vIt = getMasterValue().getChildrenIterator();
		if (pStatusChildren == 0) {
			while (vIt.hasNext()) {
				IValueSrcContent<?> vValueNode = vIt.next();
				if (vValueNode.getContentStatus() != -1) pListToAppend.add(vValueNode.getContentName());
			}
		} else {
			while (vIt.hasNext()) {
				IValueSrcContent<?> vValueNode = vIt.next();
				if (vValueNode.getContentStatus() == pStatusChildren) pListToAppend.add(vValueNode.getContentName());
			}
		}
		return pListToAppend;
	}

	/**
	 * Filter that keeps no entries and only tracks the largest subtree modification time seen,
	 * starting from this node's own last modification.
	 */
	protected final class ScanLastModif extends ListFilterBase<ISrcNode> {
		protected long fLast = getLastModif();

		@Override
		public boolean add(ISrcNode pEntry) {
			fLast = Math.max(fLast, pEntry.getTreeLastModif());
			// Returns true for every entry so that a listing fed through this filter visits every
			// child.
			return true;
		}

		public long getLastModif() {
			return fLast;
		}
	}

	@Override
	public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
		if (pListToAppend == null) pListToAppend = new ArrayList<>();
		Iterator<IValueSrcContent<?>> vIt = getMasterValue().getChildrenIterator();
		while (vIt.hasNext()) {
			IValueSrcContent<?> vValueNode = vIt.next();
			if (vValueNode.getContentStatus() != -1) {
				pListToAppend.add(createChildNode(vValueNode).setNodeLnkParent(this));
			}
		}
		return pListToAppend;
	}

	/**
	 * Unlike listChildrenNodes, includes trashed children.
	 */
	protected List<ISrcNode> listChildrenNodesAll(List<ISrcNode> pListToAppend) {
		if (pListToAppend == null) pListToAppend = new ArrayList<>();
		Iterator<IValueSrcContent<?>> vIt = getMasterValue().getChildrenIterator();
		while (vIt.hasNext()) {
			IValueSrcContent<?> vValueNode = vIt.next();
			pListToAppend.add(createChildNode(vValueNode).setNodeLnkParent(this));
		}
		return pListToAppend;
	}

	/**
	 * Collects direct children whose own status is -1, skipping phantom nodes; trashed descendants
	 * deeper down are not visited.
	 */
	public void getTrashedNodes(List<StatelessSrcNode> pListToAppend) throws Exception {
		Iterator<IValueSrcContent<?>> vIt = getMasterValue().getChildrenIterator();
		while (vIt.hasNext()) {
			IValueSrcContent<?> vValueNode = vIt.next();
			if (vValueNode.getContentStatus() == -1 && !vValueNode.isPhantomNode()) {
				pListToAppend.add((StatelessSrcNode) createChildNode(vValueNode).setNodeLnkParent(this));
			}
		}
	}

	@Override
	public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
		// A body blob wins regardless of status. With no blob, a file (status 1) reads as an empty
		// stream, while folders and absent nodes return null.
		ValueBlob vBlob = getDefaultContentBody().getContent();
		if (vBlob != null && vBlob.isExist()) {
			InputStream vIn = vBlob.getInputStream(false);
			return pEnsureBuffered ? new BufferedInputStream(vIn) : vIn;
		}
		return getDefaultContentStatus().getContentStatus() == 1 ? StreamUtils.EMPTY_INPUTSTREAM : null;
	}

	@Override
	public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
		// Forces the writable value to exist; the returned wrapper only sets status and saves when
		// closed, so an unclosed stream leaves the node unchanged in the database.
		OutputStream vOut = getWritableValue(true).getOrCreateContent().asOutputStream(false, pEnsureBuffered);
		return vOut == null ? null : new ContentOutputStream(vOut);
	}

	/**
	 * Wraps the body stream so that close marks the node as a file and persists it.
	 */
	protected class ContentOutputStream extends FilterOutputStream {
		protected ContentOutputStream(OutputStream pOut) {
			super(pOut);
		}

		@Override
		public void write(byte[] pB) throws IOException {
			// Forwards arrays in one call: FilterOutputStream's default array writes go through
			// write(int), one byte at a time.
			out.write(pB);
		}

		@Override
		public void write(byte[] pB, int pOff, int pLen) throws IOException {
			out.write(pB, pOff, pLen);
		}

		@Override
		public void close() throws IOException {
			// Closing the underlying stream first ensures the body is complete before status 1 is
			// set and the save cascades to the ancestors.
			super.close();
			onContentUpdated();
			save(true);
		}
	}

	public void writeFrom(IBlob pBlob) throws Exception {
		// Same sequence as the output stream's close, but copies a whole blob in one step.
		IValueSrcContent<?> vSrcValue = getWritableValue(true);
		vSrcValue.getOrCreateContent().writeFrom(pBlob, false);
		onContentUpdated();
		save(true);
	}

	/**
	 * Setting status 1 may convert absent ancestors into folders, or throw if an ancestor is a
	 * file.
	 */
	protected void onContentUpdated() {
		setStatus(1);
	}

	@Override
	public boolean removeSrc() throws Exception {
		IValueSrcContent<?> vSrcValue = getWritableValue(true);
		// A record that was never persisted is simply dropped from the node, which then returns
		// false; only stored records are deleted. In both cases the node is left holding an empty
		// placeholder value.
		if (vSrcValue.getMainRecord().getIdentity().isNew()) {
			setMasterValue(createNullValue());
			return false;
		}
		vSrcValue.getDb().delete(vSrcValue.getMainRecord());
		setMasterValue(createNullValue());
		return true;
	}

	public void fillField(IDatasCollector pFieldsToCollect, String pDataKey) throws Exception {

		// Keys are compared by reference, so only the exact constant objects select a branch; any
		// other key leaves the collector untouched.
		if (pDataKey == SrcFeatureFields.DATAKEY_MODIFICATIONUSER) {
			pFieldsToCollect.setData(pDataKey, getLastUser());
		} else if (pDataKey == SrcFeatureLifeCycle.DATAKEY_LCSTATE) {
			pFieldsToCollect.setData(pDataKey, getLcState());
		} else if (pDataKey == SrcFeatureLifeCycle.DATAKEY_LCDT) {
			pFieldsToCollect.setData(pDataKey, getLcDate());
		} else if (pDataKey == SrcFeatureLifeCycle.DATAKEY_LCBY) {
			pFieldsToCollect.setData(pDataKey, getLcBy());
		} else if (pDataKey == SrcFeatureHistory.DATAKEY_SRCTRASHED) {
			// Uses the node's own stored status, not the inherited one from getContentStatus.
			pFieldsToCollect.setData(pDataKey, (Object) (getDefaultContentStatus().getContentStatus() == -1));
		} else if (pDataKey == SrcFeatureTasks.DATAKEY_PENDING) {
			// Reported as TRUE when the task reverse links hold at least one pending act, and as
			// null (never FALSE) otherwise.
			Boolean vResult = null;
			IValueSrcContent<?> vContent = getWritableValue(false);
			if (vContent != null) {
				ValueRevLinksAct vRevLinks = vContent.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_TASK);
				if (vRevLinks != null) {
					ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> vActs = vRevLinks.getPendingActs();
					if (vActs != null && !vActs.isEmpty()) {
						vResult = Boolean.TRUE;
					}
				}
			}
			pFieldsToCollect.setData(pDataKey, (Object) vResult);
		}
	}

	@Override
	public void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
		// Two database nodes with an existing body are copied by writing the blob directly;
		// folders, empty files and foreign nodes go through the generic copy.
		StatelessSrcNode vSrcFrom = (StatelessSrcNode) pFrom.getAspect(STATELESSSRCNODE_ASPECT_TYPE);
		if (vSrcFrom != null) {
			ValueBlob vContent = vSrcFrom.getDefaultContentBody().getContent();
			if (vContent != null && vContent.isExist()) {
				writeFrom(vContent);
				return;
			} else {
				SrcFeatureCopyMove.defaultCopy(vSrcFrom, this, pIfTargetExist, pOptions);
			}
		} else {
			SrcFeatureCopyMove.defaultCopy(pFrom, this, pIfTargetExist, pOptions);
		}
	}

	@Override
	public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
		SrcFeatureCopyMove.defaultMove(pFrom, this, pIfTargetExist, pOptions);
	}

	public StatelessSrcNode moveToAir() {
		// Always throws on this class.
		throw new ScException("moveToAir not available for " + this);
	}

	/** Check if target content already used. Throws if move or copy is not allowed.
	  *
	  * @param pNode node to check
	  * @param pExceptionCode exception code to throw
	  * @return true if already used and allowed, false if not used */
	protected static boolean checkNodeAlreadyUsed(StatelessSrcNode pNode, String pExceptionCode) {
		// In this class isCurrentIdAlreadyUsed always returns false, so the checks below only
		// apply to subclasses that override it.
		if (pNode.isCurrentIdAlreadyUsed()) {
			// When the static flag is on and a derivation workspace is in the chain, reuse is
			// refused for every user, super admins included.
			if (sDenyMoveInDrv && pNode.getWspDef().isDrvInChain()) {
				throw LogMgr.newException(pExceptionCode, ILogMsg.LogType.Halt);
			}
			IUser vUser = ThreadUser.getUser();
			if (vUser == null || !vUser.isSuperAdmin()) {
				// Only an explicit FALSE refuses; a null answer from the extension points lets the
				// operation proceed.
				if (pNode.getWspDef().getWspProvider().getExtPoints().hasPermission(WspOdb_Perms.update_outsideLayer, SrcFeatureRoles.getRoles(pNode)) == Boolean.FALSE) {
					throw LogMgr.newException(pExceptionCode, ILogMsg.LogType.Halt);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public String getLcState() {
		// Without a lifecycle extension the defaults are an empty state here, -1 for the date and
		// null for the author.
		IValueLifeCycle vLifeCycle = getLifeCycleValue();
		return vLifeCycle != null ? ((IValueLifeCycle) vLifeCycle).getLcState() : "";
	}

	@Override
	public long getLcDate() {
		IValueLifeCycle vLifeCycle = getLifeCycleValue();
		return vLifeCycle != null ? ((IValueLifeCycle) vLifeCycle).getLcDate() : -1;
	}

	@Override
	public String getLcBy() {
		IValueLifeCycle vLifeCycle = getLifeCycleValue();
		return vLifeCycle != null ? ((IValueLifeCycle) vLifeCycle).getLcBy() : null;
	}

	@Override
	public void updateLc(String pNewState, long pDate, String pBy, Object... pOptions) {
		// Creates the lifecycle extension on first use; saveExtensions(false) persists it without
		// touching last modification or last user.
		IValueLifeCycle vLifeCycle = getWritableValue(true).getOrCreateExtension(WspOdbTypes.LIFECYCLE);
		vLifeCycle.updateLc(pNewState, pDate, pBy, pOptions);
		saveExtensions(false);
	}

	public ORID getRidMaster() {
		IRecordStruct<IValue<?>> vRecord = this.getMasterValue().getMainRecord();
		return vRecord != null ? vRecord.getIdentity() : null;
	}

	/**
	 * Null when there is no writable value or no main record.
	 */
	public ORID getRidWritable() {
		IValueSrcContent<?> vContent = this.getWritableValue(false);
		if (vContent == null) return null;
		IRecordStruct<IValue<?>> vRecord = vContent.getMainRecord();
		return vRecord != null ? vRecord.getIdentity() : null;
	}

	public String getFilePathContent() {
		// A local path is only offered when the body exists, has no pending link renames and is
		// stored as a file; otherwise callers must read through the stream.
		IValueSrcContent<?> vDefaultContent = this.getDefaultContentBody();
		ValueBlob vContent = vDefaultContent.getContent();
		if (vContent != null && vContent.isExist()) {
			ValueItemLinks vLinks = vDefaultContent.getExtension(WspOdbTypes.ITEM_LINKS);
			if (vLinks != null && vLinks.isNeedRenameStream()) return null; // il y a des liens entrants à renommer, il faut donc passer par le stream.
			File vFile = vContent.getFile(); // when the content is locally stored, we can get the path.
			if (vFile == null) return null;
			return vFile.getPath();
		}
		return null;
	}

	/**
	 * Public entry applies only this node's own roles specifier for the current user's flattened
	 * groups, or just the account when the user has no groups.
	 */
	@Override
	public void overrideRoles(RolesSet pSetToUpdate) {
		IValueSrcContent<?> vSrc = getWritableValue(false);
		if (vSrc != null) {
			IValue<ValueRolesSpecifier> vRoleSpecif = vSrc.getExtension(WspOdbTypes.ROLES_SPECIFIER);
			if (vRoleSpecif != null) {
				IUser vUser = ThreadUser.getUser();
				IUserGroupable vUserGroupable = vUser.getAdapted(IUserGroupable.class);
				String[] vFlattenedUsers = vUserGroupable != null ? vUserGroupable.getFlattenedGroups() : new String[] { vUser.getAccount() };
				((ValueRolesSpecifier) vRoleSpecif).overrideRoles(pSetToUpdate, vFlattenedUsers);
			}
		}
	}

	@Override
	public RolesSet getInheritedRoles() {
		IUser vUser = ThreadUser.getUser();
		RolesSet pSetToUpdate = RolesSet.initUserRoles(vUser);
		OdbWspDefinition vWspDef = this.getWspDef();
		if (vWspDef != null && vWspDef.isPublicWsp()) {
			pSetToUpdate.add("publicWsp");
		}
		StatelessSrcNode vParent = (StatelessSrcNode) getNodeLnkParent();
		if (vParent != null) {
			IUserGroupable vUserGroupable = vUser.getAdapted(IUserGroupable.class);
			String[] vFlattenedUsers = vUserGroupable != null ? vUserGroupable.getFlattenedGroups() : new String[] { vUser.getAccount() };
			vParent.overrideRoles(pSetToUpdate, vFlattenedUsers);
		}
		return pSetToUpdate;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Manage Content at Node Level
	//
	// Les différentes zones de la value
	//

	/** The current value (current about lastModifTree) */
	public IValueSrcContent<?> getMasterValue() {
		return fMasterValue;
	}

	/** The value can be updated (the version currently edited) */
	public IValueSrcContent<?> getWritableValue(boolean pForceToCreate) {
		return fMasterValue;
	}

	/** The structFields and SrcStatus are stored here */
	public IValueSrcContent<?> getDefaultContentStatus() {
		return fMasterValue;
	}

	/** The real content of the file */
	public IValueSrcContent<?> getDefaultContentBody() {
		return fMasterValue;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// ILifeCycleAspect
	//
	protected IValueLifeCycle getLifeCycleValue() {
		IValueLifeCycle vLifeCycle = (IValueLifeCycle) fMasterValue.getExtension(WspOdbTypes.LIFECYCLE);
		return vLifeCycle;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Manage Value
	//

	public boolean isNew() {
		// Covers both the placeholder value with no record and a record not yet stored.
		return getMasterValue().getMainRecord() == null || getMasterValue().getMainRecord().getIdentity().isNew();
	}

	public boolean isCompositeValue() {
		return false;
	}

	/**
	 * A linked node takes the flag of its parent's forceSrcUri. A root node counts as air when its
	 * record has no reverse link to a parent, so saveMaster does not register it.
	 */
	public boolean isAirNode() {
		if (fParent != null) return ((StatelessSrcNode) fParent).fIsParentFake;
		return getMasterValue().getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_SRC_HASCHILD) == null;
	}

	/**
	 * Recurses to the root before applying this node's specifier, so specifiers closer to the node
	 * are applied last.
	 */
	protected void overrideRoles(RolesSet pSetToUpdate, String[] pForUsers) {
		StatelessSrcNode vParent = (StatelessSrcNode) getNodeLnkParent();
		if (vParent != null) {
			vParent.overrideRoles(pSetToUpdate, pForUsers);
		}
		IValueSrcContent<?> vSrc = getWritableValue(false);
		if (vSrc != null) {
			ValueRolesSpecifier vRoleSpecif = vSrc.getExtension(WspOdbTypes.ROLES_SPECIFIER);
			if (vRoleSpecif != null) {
				vRoleSpecif.overrideRoles(pSetToUpdate, pForUsers);
			}
		}
	}

	public void saveExtensions(boolean pUpdateLastModifAndUser) {
		this.save(pUpdateLastModifAndUser);
	}

	/**
	 * Only sets the fields in memory; a later save persists them.
	 */
	public void forceUpdateUserAndLastModif() {
		IValueSrcContent<?> vSrcValue = getWritableValue(true);
		vSrcValue.updateLastModif();
		IUser vUser = ThreadUser.getUser();
		vSrcValue.setLastUser(vUser != null ? vUser.getAccount() : "");
	}

	/**
	 * A new record is first given a fixed RID so the parent's child map can reference it, then put
	 * in the parent and saved along with it. A name collision keeps the earlier value and logs a
	 * warning. A clean record still cascades the save to its parent, so ancestors are saved on
	 * every node save.
	 */
	protected void saveMaster() {
		IValueSrcContent<?> vSrcToSave = getMasterValue();
		StatelessSrcNode vParent = (StatelessSrcNode) getNodeLnkParent();
		if (vSrcToSave != null && vSrcToSave.getMainRecord().isDirty()) {
			IDatabase vDb = vSrcToSave.getDb();
			vDb.begin();
			try {
				if (vSrcToSave.getMainRecord().getIdentity().isNew()) {
					if (vParent != null && !this.isAirNode()) {
						vDb.enforceRid(vSrcToSave.getMainRecord());
						fAddedInParent = true;
						IValueSrcContent<?> vOld = vParent.getMasterValue().putChild(this.getContentName(), vSrcToSave);
						if (vOld != null && vOld != vSrcToSave) {
							LogMgr.publishTrace("Two children appended with the same name '%s' in '%s', record %s lost, %s kept.", ILogMsg.LogType.Warning, this.getContentName(), vParent.getSrcUri(), vSrcToSave.getOwnerRecord().getIdentity(), vOld.getOwnerRecord().getIdentity());
						}
						// The parent's save(true) stamps its modification and user only if its
						// record became dirty, e.g. through putChild above.
						vParent.save(true);
					}
					vDb.save(vSrcToSave.getMainRecord());
				} else {
					if (vParent != null) vParent.save(true);
					vDb.save(vSrcToSave.getMainRecord());
				}
			} catch (Throwable e) {
				vDb.rollback();
				throw TunneledException.wrap(e);
			}
			vDb.commit();
			// Cleared after each commit so records retained by the transaction do not pile up
			// across saves.
			vDb.getRetainedObjects().clear();
		} else {
			if (vParent != null) vParent.save(true);
		}
	}

	/**
	 * Runs the stamping and saveMaster in one transaction when the record is dirty; any failure
	 * rolls back and is rethrown wrapped. A clean record skips stamping but still cascades.
	 */
	protected void save(boolean pUpdateLastModifAndUser) {
		IValueSrcContent<?> vSrcToSave = getMasterValue();
		if (vSrcToSave != null && vSrcToSave.getMainRecord().isDirty()) {
			IDatabase vDb = vSrcToSave.getDb();
			vDb.begin();
			try {
				onBeforeSave(vSrcToSave, pUpdateLastModifAndUser);
				this.saveMaster();
			} catch (Throwable e) {
				vDb.rollback();
				throw TunneledException.wrap(e);
			}
			vDb.commit();
			vDb.getRetainedObjects().clear();
		} else {
			this.saveMaster();
		}
	}

	protected void onBeforeSave(IValueSrcContent<?> pSrcValue, boolean pUpdateLastModifAndUser) {
		if (pUpdateLastModifAndUser) {
			pSrcValue.updateLastModif();
			IUser vUser = ThreadUser.getUser();
			// An absent thread user is recorded as an empty account name.
			pSrcValue.setLastUser(vUser != null ? vUser.getAccount() : "");
		}
	}

	/**
	 * Positive statuses need a folder ancestor: an absent parent (-1) is turned into a folder,
	 * which repeats up the chain, and a file parent (1) throws. Example: writing a/b/c.txt with
	 * a/b absent calls b.initAsFolder(c), which sets b to 2 and checks a in turn.
	 */
	protected void setStatus(int pStatus) {
		if (pStatus > 0) {
			StatelessSrcNode vParent = (StatelessSrcNode) getNodeLnkParent();
			if (vParent != null) {
				switch (vParent.getContentStatus()) {
					case -1:
						vParent.initAsFolder(this);
						break;
					case 2:
						break;
					default:
						throw LogMgr.newException("Ancestor node '%s' status in conflict : %s", vParent.getSrcUri(), vParent.getContentStatus());
				}
			}
		}
		IValueSrcContent<?> vSrc = getWritableValue(true);
		// Leaves the value untouched when the status is unchanged, so the record is not marked
		// dirty needlessly.
		if (vSrc.getContentStatus() != pStatus) vSrc.setContentStatus(pStatus);
	}

	protected void setMasterValue(IValueSrcContent valueContent) {
		fMasterValue = valueContent;
	}

	protected boolean isPhantomNode() {
		return getMasterValue().isPhantomNode();
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Manage uri
	// 
	protected boolean isCurrentIdAlreadyUsed() {
		return false;
	}

	/**
	 * Gives the node an explicit URI; its children then count as air nodes and are never
	 * registered in it when saved.
	 */
	public void forceSrcUri(String pSrcUri) {
		fUri = pSrcUri;
		this.fIsParentFake = true;
	}

	public OdbWspDefinition getWspDef() {
		if (fWspDef == null && fParent != null) {
			return ((StatelessSrcNode) fParent).getWspDef();
		}
		return fWspDef;
	}

	public void setWspDef(OdbWspDefinition pWspDef) {
		fWspDef = pWspDef;
	}

	/**
	 * Follows fParent links only, so the result is the topmost node linked in memory.
	 */
	public StatelessSrcNode getWspRoot() {
		StatelessSrcNode vP = this;
		while (vP.fParent != null) {
			vP = (StatelessSrcNode) vP.fParent;
		}
		return vP;
	}

	/**
	 * Climbs until a URI of item type is found; returns null when no linked ancestor is an item.
	 */
	public StatelessSrcNode getItemNode() {
		StatelessSrcNode vP = this;
		while (vP != null && WspSrcUtil.getWspNodeType(vP.getSrcUri()) != IWspSrc.WspNodeType.item) {
			vP = (StatelessSrcNode) vP.fParent;
		}
		return vP;
	}

	/**
	 * Counts consecutive nodes, starting here, that were put into their parent by saveMaster.
	 * Example: a new file saved under a new folder inside an existing one gives 2.
	 */
	public int getDepthAdds() {
		if (!fAddedInParent) return 0;
		return 1 + ((StatelessSrcNode) fParent).getDepthAdds();
	}

	/**
	 * Roles editing view over this node's roles specifier extension.
	 */
	protected class RolesSpecifier implements IRolesSpecifier {
		protected IValueRolesSpecifier fRolesSpecifier;

		public RolesSpecifier() {
			// Creates the extension on the writable value if it is absent, so merely asking for
			// this aspect changes the record in memory.
			fRolesSpecifier = (IValueRolesSpecifier) StatelessSrcNode.this.getWritableValue(true).getOrCreateExtension(WspOdbTypes.ROLES_SPECIFIER);
		}

		@Override
		public Collection<String> getAllowedRoles(String pUser) {
			return fRolesSpecifier.getAllowedRoles(pUser);
		}

		@Override
		public Collection<String> getDeclaredUsers() {
			return fRolesSpecifier.getDeclaredUsers();
		}

		@Override
		public Collection<String> getDeniedRoles(String pUser) {
			return fRolesSpecifier.getDeniedRoles(pUser);
		}

		@Override
		public void setAllowedRoles(String pUser, Collection<String> pRoles) {
			fRolesSpecifier.setAllowedRoles(pUser, pRoles);
		}

		@Override
		public void setDeniedRoles(String pUser, Collection<String> pRoles) {
			fRolesSpecifier.setDeniedRoles(pUser, pRoles);
		}

		@Override
		public void saveRolesSpecif() {
			// Persists the specifier and then saves the node without updating last modification or
			// last user.
			fRolesSpecifier.saveRolesSpecif();
			StatelessSrcNode.this.saveExtensions(false);
		}
	}
}
