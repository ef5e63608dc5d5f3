/*
 * Stand-in for the knowledge-base server and its client. Each entry is a folder of the stand-in's
 * data folder (see StandInServer): kb/constitutional/<uuid>/, kb/oncology/<uuid>/ or
 * kb/profiles/<uuid>/, holding one JSON file per revision (<revision>.json). A new entry or a
 * modification of an approved one is a revision pending review; approving it makes it the
 * entry's approved revision, and earlier approved revisions stay as history. An entry has at most
 * one pending revision, and a pending revision is changed or approved only with the RevToken of
 * its current state.
 */
package bd.kb;

import bd.dataaccess.standin.StandInServer;
import bd.dbentities.io.UserInputException;
import bd.kb.cache.KbId;
import bd.kb.cache.RevToken;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.Audit;
import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;
import bd.kb.dto.BasicRegionInfo;
import bd.kb.dto.ConstitutionalDto;
import bd.kb.dto.OncologyDto;
import bd.kb.dto.OncologyProfile;
import bd.kb.dto.OncologyProfileEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

public class RemoteKb {

    private static final String CONSTITUTIONAL = "kb/constitutional";
    private static final String ONCOLOGY = "kb/oncology";
    private static final String PROFILES = "kb/profiles";
    private static final String DELETE_PRIVILEGE = "delete_kb_entries";

    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").create();

    private static final Kind<ConstitutionalDto> CONSTITUTIONAL_KIND = new Kind<>(CONSTITUTIONAL, ConstitutionalDto.class,
            ConstitutionalDto::getRegionId, ConstitutionalDto::setRegionId, ConstitutionalDto::getAudit, ConstitutionalDto::setAudit);
    private static final Kind<OncologyDto> ONCOLOGY_KIND = new Kind<>(ONCOLOGY, OncologyDto.class,
            OncologyDto::getRegionId, OncologyDto::setRegionId, OncologyDto::getAudit, OncologyDto::setAudit);
    private static final Kind<OncologyProfileEntry> PROFILE_KIND = new Kind<>(PROFILES, OncologyProfileEntry.class,
            OncologyProfileEntry::getKbId, OncologyProfileEntry::setKbId, OncologyProfileEntry::getAudit, OncologyProfileEntry::setAudit);

    private final String user;

    public RemoteKb(String user) {
        this.user = user;
    }

    public KbId putConstitutionalEvent(ConstitutionalDto dto) {
        return put(CONSTITUTIONAL_KIND, dto);
    }

    public KbId putOncologyEvent(OncologyDto dto) {
        return put(ONCOLOGY_KIND, dto);
    }

    public KbId putOncologyProfile(OncologyProfile profile) {
        synchronized (RemoteKb.class) {
            KbId id = new KbId(UUID.randomUUID(), 1);
            OncologyProfileEntry entry = new OncologyProfileEntry(id, newAudit(), copy(profile, OncologyProfile.class));
            write(PROFILES, id, entry);
            return id;
        }
    }

    public Optional<ConstitutionalDto> getConstitutionalEvent(KbId id, ApprovalStatus status) {
        return get(CONSTITUTIONAL_KIND, id, status);
    }

    public Optional<OncologyDto> getOncologyEvent(KbId id, ApprovalStatus status) {
        return get(ONCOLOGY_KIND, id, status);
    }

    /** Changes the pending revision that the dto is a copy of; refused if it changed since the token was read. */
    public void updatePendingConstitutionalEvent(ConstitutionalDto dto, RevToken revToken) {
        updatePending(CONSTITUTIONAL_KIND, dto, revToken);
    }

    public void updatePendingOncologyEvent(OncologyDto dto, RevToken revToken) {
        updatePending(ONCOLOGY_KIND, dto, revToken);
    }

    /** Stores the dto, a modified copy of an approved revision, as the entry's new pending revision. */
    public void createRevisionConstitutionalEntry(ConstitutionalDto dto) {
        createRevision(CONSTITUTIONAL_KIND, dto);
    }

    public void createRevisionOncologyEntry(OncologyDto dto) {
        createRevision(ONCOLOGY_KIND, dto);
    }

    public void approveConstitutionalEvent(KbId id, RevToken revToken) {
        approve(CONSTITUTIONAL_KIND, id, revToken);
    }

    public void approveOncologyEvent(KbId id, RevToken revToken) {
        approve(ONCOLOGY_KIND, id, revToken);
    }

    /** Deletes the whole entry, every revision of it; refused without the privilege to delete KB entries. */
    public void deleteConstitutionalEvent(KbId id) {
        delete(CONSTITUTIONAL, id);
    }

    public void deleteOncologyEvent(KbId id) {
        delete(ONCOLOGY, id);
    }

    /** The approved entries of that build and event kind whose region overlaps start..end of the chromosome. */
    public List<ConstitutionalDto> searchOverlappingConstitutionalEvents(String build, EventKind eventKind, String chr, int start, int end) {
        return current(CONSTITUTIONAL_KIND, ApprovalStatus.APPROVED).stream()
                .filter(dto -> matches(dto.getBuild(), dto.getEventKind(), build, eventKind))
                .filter(dto -> chr.equals(dto.getChr()) && dto.getStart() <= end && dto.getEnd() >= start)
                .collect(Collectors.toList());
    }

    public List<OncologyDto> searchOverlappingOncologyEvents(String build, EventKind eventKind, String chr, int start, int end) {
        return current(ONCOLOGY_KIND, ApprovalStatus.APPROVED).stream()
                .filter(dto -> matches(dto.getBuild(), dto.getEventKind(), build, eventKind))
                .filter(dto -> chr.equals(dto.getChr()) && dto.getStart() <= end && dto.getEnd() >= start)
                .collect(Collectors.toList());
    }

    /** The regions of the entries of that build and event kind, as their approved or their pending revisions are. */
    public List<BasicRegionInfo> getConstitutionalRegions(String build, EventKind eventKind, ApprovalStatus status) {
        return current(CONSTITUTIONAL_KIND, status).stream()
                .filter(dto -> matches(dto.getBuild(), dto.getEventKind(), build, eventKind))
                .map(dto -> new BasicRegionInfo(dto.getRegionId(), dto.getChr(), dto.getStart(), dto.getEnd(), dto.getEvent(),
                        dto.getData().getLabel(), dto.getData().getClassification(), listOrEmpty(dto.getData().getExampleCases())))
                .collect(Collectors.toList());
    }

    /**
     * As getConstitutionalRegions, limited to the entries that hold for one of the cancer types given
     * for an ontology; with no cancer types given, all entries count.
     */
    public List<BasicRegionInfo> getOncologyRegions(String build, EventKind eventKind, ApprovalStatus status,
                                                    Map<CancerTypeSource, List<String>> cancerTypes) {
        return current(ONCOLOGY_KIND, status).stream()
                .filter(dto -> matches(dto.getBuild(), dto.getEventKind(), build, eventKind))
                .filter(dto -> cancerTypes.isEmpty() || holdsForAny(dto.getCancerTypes(), cancerTypes))
                .map(dto -> new BasicRegionInfo(dto.getRegionId(), dto.getChr(), dto.getStart(), dto.getEnd(), dto.getEvent(),
                        dto.getData().getLabel(), dto.getData().getClassification(), listOrEmpty(dto.getData().getExampleCases())))
                .collect(Collectors.toList());
    }

    /** The profiles of that build, as their approved or their pending revisions are. */
    public List<OncologyProfileEntry> getOncologyProfiles(String build, ApprovalStatus status) {
        return current(PROFILE_KIND, status).stream()
                .filter(entry -> sameBuild(build, entry.getProfile().getBuild()))
                .collect(Collectors.toList());
    }

    private static boolean matches(String build, EventKind eventKind, String wantedBuild, EventKind wantedKind) {
        return sameBuild(wantedBuild, build) && wantedKind == eventKind;
    }

    /** "NCBI Build 38", as OrganismInfo names a build, and "GRCh38", as samples store it, are the same build. */
    private static boolean sameBuild(String a, String b) {
        return a.replaceFirst("^NCBI Build (\\d\\d)$", "GRCh$1").equals(b.replaceFirst("^NCBI Build (\\d\\d)$", "GRCh$1"));
    }

    private static boolean holdsForAny(Map<CancerTypeSource, List<String>> entryTypes, Map<CancerTypeSource, List<String>> wanted) {
        if (entryTypes == null) {
            return false;
        }
        for (Map.Entry<CancerTypeSource, List<String>> source : wanted.entrySet()) {
            List<String> codes = entryTypes.get(source.getKey());
            if (codes != null && !Collections.disjoint(codes, source.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static <T> List<T> listOrEmpty(List<T> list) {
        return list != null ? list : new ArrayList<>();
    }

    private <T> KbId put(Kind<T> kind, T dto) {
        synchronized (RemoteKb.class) {
            T stored = copy(dto, kind.type);
            KbId id = new KbId(UUID.randomUUID(), 1);
            kind.setId.accept(stored, id);
            kind.setAudit.accept(stored, newAudit());
            write(kind.folder, id, stored);
            return id;
        }
    }

    private <T> Optional<T> get(Kind<T> kind, KbId id, ApprovalStatus status) {
        synchronized (RemoteKb.class) {
            T dto = read(kind, id.getUuid(), id.getRevision());
            return Optional.ofNullable(dto).filter(d -> kind.audit.apply(d).getApprovalStatus() == status);
        }
    }

    private <T> void updatePending(Kind<T> kind, T dto, RevToken revToken) {
        synchronized (RemoteKb.class) {
            UUID uuid = kind.id.apply(dto).getUuid();
            T pending = latest(kind, uuid, ApprovalStatus.TO_BE_REVIEWED)
                    .orElseThrow(() -> new UserInputException("This entry is no longer pending review; it was approved or deleted meanwhile."));
            Audit audit = kind.audit.apply(pending);
            checkToken(audit, revToken);
            T stored = copy(dto, kind.type);
            kind.setId.accept(stored, kind.id.apply(pending));
            audit.setModifiedBy(user);
            audit.setModifiedOn(new Date());
            audit.setRevToken(newToken());
            kind.setAudit.accept(stored, audit);
            write(kind.folder, kind.id.apply(pending), stored);
        }
    }

    private <T> void createRevision(Kind<T> kind, T dto) {
        synchronized (RemoteKb.class) {
            UUID uuid = kind.id.apply(dto).getUuid();
            List<T> revisions = revisions(kind, uuid);
            if (revisions.isEmpty()) {
                throw new UserInputException("This entry no longer exists in the KB.");
            }
            if (latest(kind, uuid, ApprovalStatus.TO_BE_REVIEWED).isPresent()) {
                throw new UserInputException("A modification of this entry is already pending review.");
            }
            int revision = kind.id.apply(revisions.get(revisions.size() - 1)).getRevision() + 1;
            T stored = copy(dto, kind.type);
            KbId id = new KbId(uuid, revision);
            kind.setId.accept(stored, id);
            kind.setAudit.accept(stored, newAudit());
            write(kind.folder, id, stored);
        }
    }

    private <T> void approve(Kind<T> kind, KbId id, RevToken revToken) {
        synchronized (RemoteKb.class) {
            T pending = latest(kind, id.getUuid(), ApprovalStatus.TO_BE_REVIEWED)
                    .filter(d -> kind.id.apply(d).equals(id))
                    .orElseThrow(() -> new UserInputException("This revision of the entry is no longer pending review."));
            Audit audit = kind.audit.apply(pending);
            checkToken(audit, revToken);
            audit.setApprovalStatus(ApprovalStatus.APPROVED);
            audit.setApprovedBy(user);
            audit.setApprovedOn(new Date());
            audit.setRevToken(newToken());
            write(kind.folder, id, pending);
        }
    }

    private void delete(String folder, KbId id) {
        synchronized (RemoteKb.class) {
            List<StandInServer.User> users = StandInServer.read("users.json", new TypeToken<List<StandInServer.User>>() { }.getType());
            if (users.stream().noneMatch(u -> u.getName().equals(user) && u.getPrivileges().contains(DELETE_PRIVILEGE))) {
                throw new UserInputException("You do not have the privilege to delete KB entries.");
            }
            String entry = folder + "/" + id.getUuid();
            if (StandInServer.list(entry).isEmpty()) {
                throw new UserInputException("This entry no longer exists in the KB.");
            }
            StandInServer.delete(entry);
        }
    }

    private static void checkToken(Audit audit, RevToken revToken) {
        if (!audit.getRevToken().equals(revToken)) {
            throw new UserInputException("This entry was changed by someone else after you opened it. Open it again to see the changes.");
        }
    }

    /** For each entry, its latest revision of that status, if it has one. */
    private static <T> List<T> current(Kind<T> kind, ApprovalStatus status) {
        synchronized (RemoteKb.class) {
            List<T> result = new ArrayList<>();
            for (String uuid : StandInServer.list(kind.folder)) {
                latest(kind, UUID.fromString(uuid), status).ifPresent(result::add);
            }
            return result;
        }
    }

    private static <T> Optional<T> latest(Kind<T> kind, UUID uuid, ApprovalStatus status) {
        List<T> revisions = revisions(kind, uuid);
        Collections.reverse(revisions);
        return revisions.stream().filter(d -> kind.audit.apply(d).getApprovalStatus() == status).findFirst();
    }

    /** The revisions of the entry, oldest first; none when there is no such entry. */
    private static <T> List<T> revisions(Kind<T> kind, UUID uuid) {
        List<T> revisions = new ArrayList<>();
        for (String file : StandInServer.list(kind.folder + "/" + uuid)) {
            revisions.add(read(kind, uuid, Integer.parseInt(file.substring(0, file.length() - ".json".length()))));
        }
        revisions.sort(Comparator.comparingInt(d -> kind.id.apply(d).getRevision()));
        return revisions;
    }

    private static <T> T read(Kind<T> kind, UUID uuid, int revision) {
        JsonElement json = StandInServer.read(kind.folder + "/" + uuid + "/" + revision + ".json", JsonElement.class);
        return json != null ? GSON.fromJson(json, kind.type) : null;
    }

    private static void write(String folder, KbId id, Object value) {
        StandInServer.write(folder + "/" + id.getUuid() + "/" + id.getRevision() + ".json", GSON.toJsonTree(value));
    }

    private static <T> T copy(T value, Class<T> type) {
        return GSON.fromJson(GSON.toJsonTree(value), type);
    }

    private Audit newAudit() {
        return Audit.builder()
                .submittedBy(user)
                .submittedOn(new Date())
                .approvalStatus(ApprovalStatus.TO_BE_REVIEWED)
                .revToken(newToken())
                .build();
    }

    private static RevToken newToken() {
        return new RevToken(UUID.randomUUID().toString());
    }

    private static final class Kind<T> {
        final String folder;
        final Class<T> type;
        final Function<T, KbId> id;
        final BiConsumer<T, KbId> setId;
        final Function<T, Audit> audit;
        final BiConsumer<T, Audit> setAudit;

        Kind(String folder, Class<T> type, Function<T, KbId> id, BiConsumer<T, KbId> setId,
             Function<T, Audit> audit, BiConsumer<T, Audit> setAudit) {
            this.folder = folder;
            this.type = type;
            this.id = id;
            this.setId = setId;
            this.audit = audit;
            this.setAudit = setAudit;
        }
    }
}
